package com.dorrizo.jira.commons.ofbiz;

import com.dorrizo.common.util.ResourceUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDelegator;
import org.ofbiz.core.entity.model.ModelEntity;
import org.ofbiz.core.entity.model.ModelField;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adds the entities of a plugin's entity-model XML, with their groups from the entity-group XML,
 * to the model of a delegator. The XML files are resources of the anchor class.
 */
public class GenericDelegatorLoader {

    private static final Log LOG = LogFactory.getLog(GenericDelegatorLoader.class);

    private final String delegatorName;
    private final Class<?> resourceAnchor;

    public GenericDelegatorLoader(String delegatorName, Class<?> resourceAnchor) {
        this.delegatorName = delegatorName;
        this.resourceAnchor = resourceAnchor;
    }

    /**
     * Reads the entity definitions and the groups, then adds them to the delegator's model
     * readers. An entity already in the model is replaced.
     *
     * @param entityLoaderName name of the entity resource, for the log
     * @param entityXmlPath the entity-model XML
     * @param groupLoaderName name of the group resource, for the log
     * @param groupXmlPath the entity-group XML
     */
    public void loadXMLFiles(String entityLoaderName, String entityXmlPath, String groupLoaderName, String groupXmlPath) {
        GenericDelegator delegator = GenericDelegator.getGenericDelegator(delegatorName);

        NodeList entities = read(entityXmlPath).getElementsByTagName("entity");
        for (int i = 0; i < entities.getLength(); i++) {
            ModelEntity entity = toModelEntity((Element) entities.item(i));
            delegator.getModelReader().getEntityCache().put(entity.getEntityName(), entity);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Loaded %d entities of %s (%s) into delegator %s", entities.getLength(), entityLoaderName, entityXmlPath, delegatorName));
        }

        NodeList groups = read(groupXmlPath).getElementsByTagName("entity-group");
        for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element) groups.item(i);
            delegator.getModelGroupReader().getGroupCache().put(group.getAttribute("entity"), group.getAttribute("group"));
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Loaded %d entity groups of %s (%s) into delegator %s", groups.getLength(), groupLoaderName, groupXmlPath, delegatorName));
        }
    }

    /**
     * An {@code <entity entity-name>} with its {@code <field name>} and {@code <prim-key field>} elements.
     */
    private ModelEntity toModelEntity(Element element) {
        ModelEntity entity = new ModelEntity();
        entity.setEntityName(element.getAttribute("entity-name"));
        NodeList fields = element.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element f = (Element) fields.item(i);
            ModelField field = new ModelField();
            field.setName(f.getAttribute("name"));
            entity.addField(field);
        }
        NodeList pks = element.getElementsByTagName("prim-key");
        for (int i = 0; i < pks.getLength(); i++) {
            String name = ((Element) pks.item(i)).getAttribute("field");
            ModelField field = entity.getField(name);
            if (field == null) {
                throw new OfbizDataException(String.format("Entity %s has no field %s for its primary key", entity.getEntityName(), name));
            }
            field.setIsPk(true);
        }
        return entity;
    }

    private Document read(String path) {
        try (InputStream is = ResourceUtils.getAsInputStream(path, resourceAnchor)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            String msg = String.format("Cannot read the entity definitions %s", path);
            LOG.error(msg, e);
            throw new OfbizDataException(msg, e);
        }
    }
}

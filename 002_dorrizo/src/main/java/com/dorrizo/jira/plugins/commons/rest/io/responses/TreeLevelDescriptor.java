/*
 * Builds one node of a file tree for XML or JSON output through JAXB, which writes the annotated
 * private fields in alphabetical order. A node comes either from a plain File, which is always a
 * leaf, or from a FileDescriptor, whose children are turned into nodes only on request. When a
 * target path is given, fileDescriptorToTreeDrescriptor expands just the children that the path
 * runs through, recursing through the FileDescriptor constructor. All other nodes stay lazy and
 * report only whether they have children.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace="http://jira.vendor.example/plugins/jjupin",name="TreeLevelDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class TreeLevelDescriptor
{
    /**
     * Always gives a childless leaf: hasChildren is false, childs stays null, and csPath repeats
     * the absolute path.
     */
    public TreeLevelDescriptor(File f) 
    {
        this.isDirectory = f.isDirectory();
        this.permission = "DELETE";
        this.name = f.getName();
        this.hasChildren = false;
        this.filePath = f.getAbsolutePath();
        this.csPath = this.filePath;        
    }
    
    public TreeLevelDescriptor(FileDescriptor fd)
    {
        // With isLazy true and no path, the node never builds child nodes.
        this(fd,true, null);
    }

    public TreeLevelDescriptor(FileDescriptor fd, boolean isLazy, String path )
    {        
        this.name = fd.getCsName();
        this.csPath = fd.getCsPath();
        this.isDirectory = fd.isDirectory();
        this.permission = "DELETE";
        // A null or empty child list counts as no children, so the node cannot be expanded.
        this.hasChildren = fd.isDirectory() && fd.getChildren()!= null && fd.getChildren().size()>0;
           
        // filePath stays null when the descriptor has no backing file.
        if (fd.getFile() != null)
        {
           this.filePath = fd.getFile().getAbsolutePath();
        }
        // Expanding here recurses, and each child is expanded only if the path lies below it.
        if (hasChildren && !isLazy )
        {
           this.childs = fileDescriptorToTreeDrescriptor(fd, path  );
        }
    }
    
    /**
     * Children lying on the given path are expanded, all others stay lazy.
     */
    private List<TreeLevelDescriptor> fileDescriptorToTreeDrescriptor(FileDescriptor fd, String path  )
    {
        List<TreeLevelDescriptor> tdList = new ArrayList<TreeLevelDescriptor>();
        List<FileDescriptor> fdList = fd.getChildren();
        for (FileDescriptor fileDesc : fdList) 
        {   
            // The trailing separator means a child matches only when path continues below it. For
            // example, "/a/b" becomes "/a/b/", which "/a/b/c" starts with but "/a/bc" does
            // not.
            String pathToCompare = (fileDesc.getFile() != null) ? (fileDesc.getFile().getAbsolutePath()+ File.separator) : null;
            // With a null path or a child that has no file, the child stays lazy.
            if ( path == null || pathToCompare == null || !(path.startsWith(pathToCompare)))
            {
                tdList.add(new TreeLevelDescriptor(fileDesc, true, path));
            }
            else
            {
                tdList.add(new TreeLevelDescriptor(fileDesc,false, path));
            }
        }
        return tdList;
    }    
    
    @XmlElement    
    private boolean isDirectory;
    
    @XmlElement 
    private String permission;
    
    @XmlElement
    private String name;
    
    @XmlElement    
    private boolean hasChildren;        
    
    @XmlElement
    private String filePath;
    
    @XmlElement
    private String csPath;

    /**
     * Stays null for leaves and lazy nodes, so an unexpanded node carries no child list.
     */
    @XmlElement
    private List<TreeLevelDescriptor> childs;
}

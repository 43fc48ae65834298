/*
 * Builds a file tree with one root, the SIL mail templates directory, labelled "emails", and with
 * its properties file named by TreeManager for "config"; the tree has no roots when no templates
 * directory is set.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.jira.plugins.commons.rest.io.AbstractFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.StandardFileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.File;

public class EmailsAndConfigFileTree extends AbstractFileTree {
	
	private static final String PROP_NAME = "config";
	
	public EmailsAndConfigFileTree() {
		super(TreeManager.getPropertiesFilename(PROP_NAME));
	}
	
	@Override
	protected void addKnownRoots() {
		File f = SilConfigurationProvider.getMailTemplatesDirectory();
		if ( f == null ) {
			return;
		}
		
		roots.add( new StandardFileDescriptor(f, "emails") );
	}

}

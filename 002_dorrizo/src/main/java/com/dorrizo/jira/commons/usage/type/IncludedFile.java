/*
 * Contract for an included file's name and path, each with a getter and setter.
 */
package com.dorrizo.jira.commons.usage.type;

public interface IncludedFile
{
    String getFileName();
    
    void setFileName(String fileName);
    
    String getFilePath();
    
    void setFilePath(String filePath);
}

/*
 * Records that another SIL program includes a file. The entry takes the including file's name and
 * path, and exposes them, settable, through the IncludedFile interface.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.dorrizo.jira.commons.usage.type.IncludedFile;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;

import java.io.File;
import java.util.Objects;

/**
 * The file is included by the SIL program given: its name and path are the including program's.
 */
public class IncludedFileSilEntry extends SilEntry implements IncludedFile {

    private String fileName;
    private String filePath;

    /**
     * For a File built as silprograms/lib.sil, the name is lib.sil and the path is
     * silprograms/lib.sil as given. The path is not turned into an absolute one.
     */
    public IncludedFileSilEntry(File includingFile) {
        super(SilProgramType.SIL_INCLUDED_FILE);
        this.fileName = includingFile.getName();
        this.filePath = includingFile.getPath();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs the superclass check plus an equal name and path. The setters can change
        // both, so an entry changed while it sits in a hash set is no longer found there.
        if (!super.equals(o)) return false;

        IncludedFileSilEntry that = (IncludedFileSilEntry) o;

        return Objects.equals(fileName, that.fileName) &&
                Objects.equals(filePath, that.filePath);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(fileName, filePath);
    }
}

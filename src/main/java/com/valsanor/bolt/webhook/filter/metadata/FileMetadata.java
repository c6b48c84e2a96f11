/*
 * Carries one file path with its change state. As the webhook pipeline learns more, it also gets
 * the commit details, the contents before and after the change, and a flag saying whether its
 * manifest change needs validating. Only filename and state are set at construction; every other
 * field starts null or false and is filled through setters.
 */
package com.valsanor.bolt.webhook.filter.metadata;

/**
 * One file of a commit or of a repository tree. The contents are filled only for manifest files
 * whose dependency change is to be validated.
 */
public class FileMetadata extends Metadata {

    private String filename;
    private FileState state;
    private String commitHash;
    private String commitMessage;
    /**
     * Holds the content after the change, and beforeContent holds it from before; both stay null
     * unless a caller sets them.
     */
    private String content;
    private String beforeContent;
    /**
     * Starts false, so a file is only validated once a caller turns the flag on.
     */
    private boolean shouldValidateManifestChange = false;

    public FileMetadata(String filename, FileState state) {
        this.filename = filename;
        this.state = state;
    }

    @Override
    public String toString() {
        // The file contents are left out of this text.
        return "FileMetadata{" +
                "filename='" + filename + '\'' +
                ", state=" + state +
                ", commitHash='" + commitHash + '\'' +
                ", shouldValidateManifestChange=" + shouldValidateManifestChange +
                '}';
    }

    public String getFilename() {
        return filename;
    }

    public FileState getState() {
        return state;
    }

    /**
     * There is no getter for the commit hash here; it shows only in toString.
     */
    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBeforeContent() {
        return beforeContent;
    }

    public void setBeforeContent(String beforeContent) {
        this.beforeContent = beforeContent;
    }

    public boolean shouldValidateManifestChange() {
        return shouldValidateManifestChange;
    }

    public void setShouldValidateManifestChange(boolean shouldValidateManifestChange) {
        this.shouldValidateManifestChange = shouldValidateManifestChange;
    }
}

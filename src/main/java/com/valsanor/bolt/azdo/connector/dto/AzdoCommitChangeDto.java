/*
 * Describes one change inside a commit: its type as free text, the affected item, and optional new
 * content, all set through plain accessors.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoCommitChangeDto {
    /**
     * Plain String, so any change type value is accepted without validation.
     */
    private String changeType;
    private AzdoCommitChangeItemDto item;
    /**
     * Null unless set; nothing here requires content for any change type.
     */
    private AzdoCommitChangeContentDto newContent;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public AzdoCommitChangeItemDto getItem() {
        return item;
    }

    public void setItem(AzdoCommitChangeItemDto item) {
        this.item = item;
    }

    public AzdoCommitChangeContentDto getNewContent() {
        return newContent;
    }

    public void setNewContent(AzdoCommitChangeContentDto newContent) {
        this.newContent = newContent;
    }
}

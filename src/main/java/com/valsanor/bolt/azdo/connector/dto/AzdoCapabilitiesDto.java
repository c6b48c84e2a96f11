/*
 * Mutable holder pairing a version control DTO with a process template DTO, filled either through
 * the two-argument constructor or the setters.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoCapabilitiesDto {
    /**
     * The lowercase c in this field and its accessors makes the bean property name versioncontrol.
     */
    private AzdoVersionControlDto versioncontrol;
    private AzdoProcessTemplateDto processTemplate;

    /**
     * Lets reflection-based mappers create an empty instance and fill it through setters.
     */
    public AzdoCapabilitiesDto() {
    }

    public AzdoCapabilitiesDto(AzdoVersionControlDto versioncontrol, AzdoProcessTemplateDto processTemplate) {
        this.versioncontrol = versioncontrol;
        this.processTemplate = processTemplate;
    }

    public AzdoVersionControlDto getVersioncontrol() {
        return versioncontrol;
    }

    public void setVersioncontrol(AzdoVersionControlDto versioncontrol) {
        this.versioncontrol = versioncontrol;
    }

    public AzdoProcessTemplateDto getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(AzdoProcessTemplateDto processTemplate) {
        this.processTemplate = processTemplate;
    }
}

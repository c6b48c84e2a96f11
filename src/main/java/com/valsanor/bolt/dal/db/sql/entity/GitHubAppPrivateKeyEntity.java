/*
 * Maps a row of bolt_gitHubAppPrivateKey to a JPA entity with six string columns. They hold a
 * secret name, GitHub App identifiers, OAuth client credentials and an OAuth state value.
 * Installation rows point here through their gitHubPrivateKeyId column. equals and hashCode cover
 * all six columns plus the superclass result.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Objects;

@Entity(name = "GitHubAppPrivateKey")
@Table(name = "bolt_gitHubAppPrivateKey")
public class GitHubAppPrivateKeyEntity extends AbstractEntity {

    private static final long serialVersionUID = 4973366459433680565L;

    @Column(name = "secretName")
    private String secretName;

    @Column(name="gitHubAppId")
    private String gitHubAppId;

    @Column(name="wsGitHubAppId")
    private String wsGitHubAppId;

    @Column(name="gitHubAppClientId")
    private String gitHubAppClientId;

    @Column(name="gitHubAppClientSecret")
    private String gitHubAppClientSecret;

    @Column(name="gitHubAppOauthState")
    private String gitHubAppOauthState;

    /**
     * The persistence provider needs this no-argument constructor.
     * GitHubAppInstallationPropertiesEntity.setGitHubPrivateKeyId also calls it to build
     * placeholders that carry only an id, with every column null.
     */
    public GitHubAppPrivateKeyEntity(){
    }

    /**
     * Requires the same runtime class and a passing superclass check, then compares all six
     * columns null-safely. The client secret and OAuth state take part, so two objects that differ
     * only in those values are unequal.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;
        GitHubAppPrivateKeyEntity that = (GitHubAppPrivateKeyEntity) o;
        return Objects.equals( secretName,that.secretName ) &&
                Objects.equals( gitHubAppId,that.gitHubAppId ) &&
                Objects.equals( wsGitHubAppId,that.wsGitHubAppId ) &&
                Objects.equals( gitHubAppClientId, that.gitHubAppClientId ) &&
                Objects.equals( gitHubAppClientSecret, that.gitHubAppClientSecret ) &&
                Objects.equals( gitHubAppOauthState, that.gitHubAppOauthState );
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the six columns that equals checks, so equal objects
        // hash alike. Changing any column, such as the OAuth state, changes the hash.
        return Objects.hash( super.hashCode(),secretName,gitHubAppId,wsGitHubAppId,
                gitHubAppClientId, gitHubAppClientSecret, gitHubAppOauthState );
    }

    public String getSecretName() {
        return secretName;
    }

    public void setSecretName( String secretName ) {
        this.secretName = secretName;
    }

    public String getGitHubAppId() {
        return gitHubAppId;
    }

    public void setGitHubAppId( String gitHubAppId ) {
        this.gitHubAppId = gitHubAppId;
    }

    public String getWsGitHubAppId() {
        return wsGitHubAppId;
    }

    public void setWsGitHubAppId( String wsGitHubAppId ) {
        this.wsGitHubAppId = wsGitHubAppId;
    }

    public String getGitHubAppClientId() {
        return gitHubAppClientId;
    }

    public void setGitHubAppClientId( String gitHubAppClientId ) {
        this.gitHubAppClientId = gitHubAppClientId;
    }

    public String getGitHubAppClientSecret() {
        return gitHubAppClientSecret;
    }

    public void setGitHubAppClientSecret( String gitHubAppClientSecret ) {
        this.gitHubAppClientSecret = gitHubAppClientSecret;
    }

    public String getGitHubAppOauthState() {
        return gitHubAppOauthState;
    }

    public void setGitHubAppOauthState( String gitHubAppOauthState ) {
        this.gitHubAppOauthState = gitHubAppOauthState;
    }
}

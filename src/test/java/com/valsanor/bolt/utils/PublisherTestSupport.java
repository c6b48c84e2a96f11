/*
 * Static helpers shared by the publisher and check run tests. ioc builds a container from the test
 * support classes holding the given SCM service and a map configuration with zero pauses and
 * caching off. The other methods build libraries, alerts and SCM issues with fixed filler values.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;

/**
 * Shared set-up of the publisher and check run tests: a container holding the given SCM service and
 * a configuration with no waits between SCM calls, and builders of alerts.
 */
final class PublisherTestSupport {

    /**
     * Private, so the class is never instantiated.
     */
    private PublisherTestSupport() {
    }

    static IocContainer ioc(ScmService scmService) {
        // Zero pauses keep tests from waiting between SCM calls; the key names are used exactly as
        // the code reads them, including issue.createion.pause.
        return new TestIoc().with(ScmService.class, scmService).with(ConfigurationMgr.class, new MapConfig()
                .set("issue.createion.pause", 0).set("issue.update.pause", 0).set("bolt.direct.dep.fix.ver.should.cache", false));
    }

    static Library library(String keyUuid, String filename) {
        Library library = new Library();
        library.setKeyUuid(keyUuid);
        library.setFilename(filename);
        // The name equals the filename, so tests can match on either, as CheckRunCreatorTest does
        // with getLibraryName.
        library.setName(filename);
        library.setType("Java");
        library.setGroupId("org.example");
        library.setArtifactId(filename);
        library.setVersionId("1.0");
        return library;
    }

    static Alert vulnerabilityAlert(String name, String severity, String score, Library library, boolean direct) {
        VulnerabilityAlert vulnerability = new VulnerabilityAlert();
        vulnerability.setName(name);
        vulnerability.setSeverity(severity);
        vulnerability.setScore(score);
        Alert alert = new Alert();
        alert.setVulnerabilityAlert(vulnerability);
        alert.setLibrary(library);
        alert.setDirectDependency(direct);
        return alert;
    }

    static Alert licenseAlert(Library library, String licenseName) {
        License license = new License();
        license.setName(licenseName);
        // Appends to the library's own license list rather than replacing it, so one Library used
        // for two alerts would carry both licenses.
        library.getLicenses().add(license);
        Alert alert = new Alert();
        alert.setLibrary(library);
        alert.setDescription("License policy");
        return alert;
    }

    static Issue scmIssue(int number, String title, String state) {
        Issue issue = new Issue();
        issue.setNumber(number);
        issue.setTitle(title);
        issue.setState(state);
        // The body is derived from the number, so number 7 gives "body of #7".
        issue.setBody("body of #" + number);
        return issue;
    }
}

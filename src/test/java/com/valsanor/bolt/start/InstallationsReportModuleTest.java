/*
 * Stores one newly activated installation, then fetches the installations report for the day
 * before over HTTP and checks its CSV, then triggers the mail route and checks the message that
 * GreenMail received. Both routes are called with the same MM-dd-yyyy date, so a row activated now
 * falls within the report. csvAttachment walks the received message's multipart tree depth first
 * and returns the first part whose file name ends in .csv.
 */
package com.valsanor.bolt.start;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.module.InstallationsReport.InstallationsReportModule;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * InstallationsReportModule on its health-server routes: the CSV of the installations activated
 * since a date, and the same CSV e-mailed (SMTP on an in-test GreenMail) to the configured inbox.
 */
class InstallationsReportModuleTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(GithubDeployment.SMTP_PORT, "127.0.0.1", "smtp"));

    @Test
    void reportListsNewInstallationsAndIsMailed() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        BoltDataService dataService = deployment.bean(BoltDataService.class);
        InstallationsReportModule module = deployment.bean("InstallationsReportModule", InstallationsReportModule.class);
        // init runs before the module is given to healthServer, which returns the port that its
        // routes listen on.
        module.init();
        int port = deployment.healthServer(List.of(module));

        // A "9" prefix and nanoTime modulo one billion give an id of up to ten digits, so the
        // contains checks match this run's row. For example, 123456789012345 gives "9789012345".
        String installationId = "9" + System.nanoTime() % 1_000_000_000L;
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId(installationId);
        installation.setRegistrationStatus(RegistrationStatus.SUCCESS);
        installation.setRegistrationType(RegistrationType.UNKNOWN_WS_ORG);
        installation.setRegistrationUserEmail("dev-" + installationId + "@mail.example");
        installation.setCountry("NL");
        installation.setCreatedDate(new Date());
        // Activation is set to now, which is later than the day-before date that both routes use.
        installation.setActivationTime(new Date());
        installation.getAdditionalProperties().put("company", "ACME");
        dataService.add(installation);

        // For example, a run on 03-15-2024 sends 03-14-2024.
        String yesterday = new SimpleDateFormat("MM-dd-yyyy").format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
        String base = "http://localhost:" + port + "/installationsreportmodule";

        String csv = GithubDeployment.httpGet(base + "/installationsreport?date=" + yesterday);
        assertTrue(csv.startsWith("Email,Company,"), csv);
        // Fields are double-quoted, and Email is directly followed by Company, so the address and
        // "ACME" appear as adjacent fields.
        assertTrue(csv.contains("\"dev-" + installationId + "@mail.example\",\"ACME\""), csv);
        assertTrue(csv.contains("\"" + installationId + "\""), csv);

        String answer = GithubDeployment.httpGet(base + "/sendemailinstallationsreport?date=" + yesterday);
        // The answer may be JSON-quoted or padded, so it is trimmed and its quotes are removed
        // before comparing.
        assertEquals("SUCCESS", answer.trim().replace("\"", ""));
        // Waits up to ten seconds for one message, because delivery can finish after the HTTP
        // answer.
        assertTrue(smtp.waitForIncomingEmail(10_000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("report-inbox@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Bolt for GitHub installations report", mail.getSubject());
        String attachment = csvAttachment((MimeMultipart) mail.getContent());
        assertTrue(attachment.contains("\"" + installationId + "\""), attachment);
    }

    private static String csvAttachment(MimeMultipart multipart) throws Exception {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            // A nested multipart is searched recursively; a null result means the loop goes on to
            // the next sibling part.
            if (part.getContent() instanceof MimeMultipart nested) {
                String found = csvAttachment(nested);
                if (found != null) {
                    return found;
                }
            } else if (part.getFileName() != null && part.getFileName().endsWith(".csv")) {
                try (InputStream in = part.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Null means that no part at any depth has a .csv file name.
        return null;
    }
}

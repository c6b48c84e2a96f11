package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.logger.LoggerFactory4jJImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared set-up of the publisher and check run tests: a container holding the given SCM service,
 * a logger factory, a cache factory (the remediate manager's caches, unused here) and a configuration
 * with no waits between SCM calls, and builders of alerts.
 */
final class PublisherTestSupport {

    private PublisherTestSupport() {
    }

    static IocContainer ioc(ScmService scmService) {
        Map<String, Object> config = new HashMap<>();
        config.put("issue.createion.pause", 0);
        config.put("issue.update.pause", 0);
        config.put("bolt.direct.dep.fix.ver.should.cache", false);
        ConfigurationMgr configurationMgr = (ConfigurationMgr) Proxy.newProxyInstance(PublisherTestSupport.class.getClassLoader(),
                new Class<?>[]{ConfigurationMgr.class}, (proxy, method, args) -> {
                    Object value = args != null && args.length > 0 ? config.get(String.valueOf(args[0])) : null;
                    Object result = value != null ? value : (args != null && args.length > 1 ? args[1] : null);
                    Class<?> type = method.getReturnType();
                    if (type == int.class) {
                        return result == null ? 0 : Integer.valueOf(result.toString());
                    }
                    if (type == boolean.class) {
                        return result != null && Boolean.parseBoolean(result.toString());
                    }
                    if (type == String.class) {
                        return result == null ? null : result.toString();
                    }
                    return result;
                });
        LoggerFactory loggerFactory = new LoggerFactory4jJImpl();
        CacheFactory cacheFactory = org.mockito.Mockito.mock(CacheFactory.class);
        return new IocContainer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz) {
                if (clazz == ConfigurationMgr.class) {
                    return (T) configurationMgr;
                }
                if (clazz == LoggerFactory.class) {
                    return (T) loggerFactory;
                }
                if (clazz == ScmService.class) {
                    return (T) scmService;
                }
                if (clazz == CacheFactory.class) {
                    return (T) cacheFactory;
                }
                return null;
            }

            @Override
            public <T> T get(String beanName) {
                return null;
            }
        };
    }

    static Library library(String keyUuid, String filename) {
        Library library = new Library();
        library.setKeyUuid(keyUuid);
        library.setFilename(filename);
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
        issue.setBody("body of #" + number);
        return issue;
    }
}

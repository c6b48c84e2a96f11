/*
 * Runs the NPM, Pipfile, Maven and Go manifest comparators on pairs of old and new manifest text.
 * haveDependenciesChanged must report true only when a dependency entry differs and false when
 * only other fields change, such as the project or language version. It must give null when there
 * is no old manifest. Each comparator is built from a small container that serves a do-nothing
 * logger factory and a real GoogleJsonSerializerImpl.
 */
package com.valsanor.bolt.webhook.filter.comparators;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageManifestComparatorsTest {

    private static final Logger NO_LOG = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
            new Class[]{Logger.class}, (proxy, method, args) -> null);

    /**
     * Serves the two beans the comparators look up.
     */
    private static final IocContainer IOC = new IocContainer() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz) {
            if (clazz == LoggerFactory.class) {
                // Every LoggerFactory method returns NO_LOG, so any getLogger overload yields the
                // silent logger.
                return (T) Proxy.newProxyInstance(LoggerFactory.class.getClassLoader(),
                        new Class[]{LoggerFactory.class}, (proxy, method, args) -> NO_LOG);
            }
            if (clazz == JsonSerializer.class) {
                return (T) new GoogleJsonSerializerImpl();
            }
            // Any other bean type gets null from this container.
            return null;
        }

        @Override
        public <T> T get(String beanName) {
            return null;
        }
    };

    private static final ScmLogContext CONTEXT = new ScmLogContext();

    @Test
    void npmOnlyCountsChangesInTheDependencySections() {
        NPMPackageManifestComparator comparator = new NPMPackageManifestComparator(IOC);

        assertFalse(comparator.haveDependenciesChanged(CONTEXT,
                "{\"version\": \"1.0.0\", \"dependencies\": {\"a\": \"1\"}}",
                "{\"version\": \"1.0.1\", \"dependencies\": {\"a\": \"1\"}}"));
        assertTrue(comparator.haveDependenciesChanged(CONTEXT,
                "{\"dependencies\": {\"a\": \"1\"}}", "{\"dependencies\": {\"a\": \"2\"}}"));
        // A null old manifest gives null, a third answer distinct from both true and false.
        assertNull(comparator.haveDependenciesChanged(CONTEXT, null, "{}"));
    }

    @Test
    void pipfileOnlyCountsChangesInPackagesAndDevPackages() {
        PipfilePackageManifestComparator comparator = new PipfilePackageManifestComparator(IOC);

        // Only python_version under [requires] differs, while the [packages] entry is identical.
        assertFalse(comparator.haveDependenciesChanged(CONTEXT,
                "[requires]\npython_version = \"3.10\"\n[packages]\nrequests = \"*\"\n",
                "[requires]\npython_version = \"3.11\"\n[packages]\nrequests = \"*\"\n"));
        assertTrue(comparator.haveDependenciesChanged(CONTEXT,
                "[packages]\nrequests = \"*\"\n", "[packages]\nrequests = \"==2.31\"\n"));
    }

    @Test
    void mavenCountsDependencyChangesButNotOtherEdits() {
        MavenPackageManifestComparator comparator = new MavenPackageManifestComparator(IOC);
        // The first %s fills the project's own version and the second fills the single
        // dependency's version, so each assert changes exactly one of them.
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>a</artifactId>"
                + "<version>%s</version><dependencies><dependency><groupId>x</groupId><artifactId>y</artifactId>"
                + "<version>%s</version></dependency></dependencies></project>";

        assertFalse(comparator.haveDependenciesChanged(CONTEXT, String.format(pom, "1", "1.0"), String.format(pom, "2", "1.0")));
        assertTrue(comparator.haveDependenciesChanged(CONTEXT, String.format(pom, "1", "1.0"), String.format(pom, "1", "1.1")));
    }

    @Test
    void goModCountsRequireChangesButNotTheGoVersion() {
        GoPackageManifestComparator comparator = new GoPackageManifestComparator(IOC);
        // The first %s fills the go directive and the second fills the version of the one required
        // module.
        String mod = "module example.com/app\n\ngo %s\n\nrequire (\n\tgithub.com/x/y %s\n)\n";

        assertFalse(comparator.haveDependenciesChanged(CONTEXT, String.format(mod, "1.21", "v1.0.0"), String.format(mod, "1.22", "v1.0.0")));
        assertTrue(comparator.haveDependenciesChanged(CONTEXT, String.format(mod, "1.21", "v1.0.0"), String.format(mod, "1.21", "v1.1.0")));
    }
}

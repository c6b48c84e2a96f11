/*
 * Exercises FilterRuleHandler.applyPrioritizedRules with stub rules whose outcome, stop flags and
 * wanted metadata class are fixed, and which record their names when applied. The tests pin down
 * three behaviours. Rules run by ascending priority, whatever their list order. A failing rule
 * marked stop-on-failure ends the run and is returned as the deciding rule. A rule whose metadata
 * class is absent from the given list is skipped, so the last applied rule's verdict stands with
 * no deciding rule.
 */
package com.valsanor.bolt.webhook.filter;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.Pair;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterRuleHandlerTest {

    /**
     * A dynamic proxy that answers every Logger call with null, enough for the handler's logging
     * without a logging backend.
     */
    private static final Logger NO_LOG = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
            new Class[]{Logger.class}, (proxy, method, args) -> null);

    /**
     * A rule with a fixed outcome that records the order rules were applied in.
     */
    private static BaseRule rule(int priority, String name, boolean outcome, boolean stopOnSuccess, boolean stopOnFailure,
                                 Class metadataClass, List<String> applied) {
        return new BaseRule(priority, name) {
            @Override
            public boolean isStopOnRuleSuccess() {
                return stopOnSuccess;
            }

            @Override
            public boolean isStopOnRuleFailure() {
                return stopOnFailure;
            }

            @Override
            public Class getRuleMetadata() {
                return metadataClass;
            }

            @Override
            public boolean applyRule(Metadata metadata) {
                applied.add(name);
                return outcome;
            }
        };
    }

    @Test
    void rulesRunInPriorityOrderAndAFailingStopRuleEndsTheRun() {
        List<String> applied = new ArrayList<>();
        // Priority 2 fails and stops on failure; listing it second means the handler must sort
        // priority 1 ahead of it and then never reach priority 3.
        BaseRule stopper = rule(2, "stopper", false, false, true, RepositoryMetadata.class, applied);
        List<BaseRule> rules = new ArrayList<>(List.of(
                rule(3, "never", true, true, false, RepositoryMetadata.class, applied),
                stopper,
                rule(1, "first", true, false, false, RepositoryMetadata.class, applied)));

        Pair<Boolean, BaseRule> result = new FilterRuleHandler<Metadata>(NO_LOG, rules)
                .applyPrioritizedRules(new ScmLogContext(), List.of(new RepositoryMetadata()));

        assertEquals(List.of("first", "stopper"), applied);
        assertFalse(result.getKey());
        assertSame(stopper, result.getValue());
    }

    @Test
    void aRuleWithoutItsMetadataIsSkippedAndTheLastVerdictStands() {
        List<String> applied = new ArrayList<>();
        // The second rule asks for Metadata.class while only a RepositoryMetadata is supplied, so
        // the handler does not apply it despite its failing outcome and stop flag.
        List<BaseRule> rules = new ArrayList<>(List.of(
                rule(1, "repo", true, false, false, RepositoryMetadata.class, applied),
                rule(2, "other", false, false, true, Metadata.class, applied)));

        Pair<Boolean, BaseRule> result = new FilterRuleHandler<Metadata>(NO_LOG, rules)
                .applyPrioritizedRules(new ScmLogContext(), List.of(new RepositoryMetadata()));

        assertEquals(List.of("repo"), applied);
        assertTrue(result.getKey());
        assertNull(result.getValue());
    }
}

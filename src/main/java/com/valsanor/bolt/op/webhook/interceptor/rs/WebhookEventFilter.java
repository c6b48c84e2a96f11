package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides, per webhook payload, whether the intercept service should ignore it
 * instead of forwarding it to the queues.
 *
 * <p>Two independently configurable rules, both evaluated on the payload's
 * action and each applying only to its configured event types:</p>
 * <ul>
 *   <li><b>Handled actions</b>: for the configured event types, only the
 *       listed actions are forwarded. An {@code issue_comment} with the
 *       {@code created} action on a pull request is additionally forwarded
 *       only when it starts with the {@code /mend} command.</li>
 *   <li><b>Self-triggered events</b>: events of the configured types whose
 *       sender login equals the GitHub App's own bot login
 *       ({@code <app-slug>[bot]}) are ignored.</li>
 * </ul>
 */
public class WebhookEventFilter {

    /**
     * Default handled actions per GitHub event type: {@code rerequested} for
     * check runs and {@code created} for issue comments. Format:
     * {@code <event-type>=<action>[|<action>...],...}.
     */
    public static final String DEFAULT_HANDLED_ACTIONS =
            GhWebHookEventTypes.CHECK_RUN.value() + "=rerequested," + GhWebHookEventTypes.ISSUE_COMMENT.value() + "=created";

    /**
     * Default self-triggered event types: issue comments, pull request review
     * comments and issues.
     */
    public static final String DEFAULT_SELF_TRIGGERED_EVENTS =
            GhWebHookEventTypes.ISSUE_COMMENT.value() + "," + GhWebHookEventTypes.PULL_REQUEST_REVIEW_COMMENT.value() + "," + GhWebHookEventTypes.ISSUES.value();

    private static final String CREATED_ACTION = "created";
    private static final String MEND_COMMAND = "/mend";

    private static final String ACTION = "action";
    private static final String COMMENT = "comment";
    private static final String BODY = "body";
    private static final String ISSUE = "issue";
    private static final String PULL_REQUEST = "pull_request";
    private static final String SENDER = "sender";
    private static final String LOGIN = "login";

    /** Per event type, the actions Mend handles. Order of events/actions is irrelevant. */
    private final Map<String, Set<String>> handledActions;

    /** Event types whose payloads are self-triggered events to ignore. */
    private final Set<String> selfTriggeredEvents;

    /** {@code <app-slug>[bot]} login, or {@code null} when it could not be resolved. */
    private final String ownBotLogin;

    public WebhookEventFilter(final String handledActions, final String selfTriggeredEvents, final String ownBotLogin) {
        this.handledActions = parseHandledActions(handledActions);
        this.selfTriggeredEvents = parseList(selfTriggeredEvents);
        // A blank login is stored as null, which disables the self-trigger rule.
        this.ownBotLogin = StringUtils.isBlankOrWhitespace(ownBotLogin) ? null : ownBotLogin.trim();
    }

    /**
     * A filter with {@link #DEFAULT_HANDLED_ACTIONS},
     * {@link #DEFAULT_SELF_TRIGGERED_EVENTS} and the given App bot login.
     */
    public static WebhookEventFilter withDefaults(final String ownBotLogin) {
        return new WebhookEventFilter(DEFAULT_HANDLED_ACTIONS, DEFAULT_SELF_TRIGGERED_EVENTS, ownBotLogin);
    }

    /**
     * @return the reason the payload must be ignored, or {@code null} when it
     *         must be forwarded. Malformed/irrelevant payloads
     *         (non-object body, missing action, event types outside both
     *         configured sets, unparseable JSON) are never ignored here.
     */
    public String ignoreReason(final String webHookEvent, final String payload) {
        final boolean checkAction = handledActions.containsKey(webHookEvent);
        // Without a resolved bot login, the self-trigger rule is off entirely.
        final boolean checkSelfTriggered = ownBotLogin != null && selfTriggeredEvents.contains(webHookEvent);
        // Returning here spares events outside both sets from any JSON parsing.
        if (!checkAction && !checkSelfTriggered) {
            return null;
        }
        if (payload == null) {
            return null;
        }
        try {
            final JsonElement root = JsonParser.parseString(payload);
            if (!root.isJsonObject()) {
                return null;
            }
            final JsonObject payloadObject = root.getAsJsonObject();
            final String action = getString(payloadObject, ACTION);
            if (action == null) {
                return null;
            }
            // The self-trigger rule runs before the action rule, so an event sent by this App
            // reports that reason even when its action is also unhandled.
            if (checkSelfTriggered && ownBotLogin.equals(senderLogin(payloadObject))) {
                return "triggered by this GitHub App (" + ownBotLogin + ")";
            }
            // With the defaults, a check_run with action completed is ignored.
            if (checkAction && !handledActions.get(webHookEvent).contains(action)) {
                return webHookEvent + " action " + action + " is not handled";
            }
            // The /mend rule applies to every created issue_comment, whether or not issue_comment
            // appears in the handled-actions setting.
            if (GhWebHookEventTypes.ISSUE_COMMENT.value().equals(webHookEvent) && CREATED_ACTION.equals(action)) {
                return pullRequestCommentIgnoreReason(payloadObject);
            }
            return null;
        } catch (final RuntimeException ex) {
            return null; // malformed payloads are not this filter's concern
        }
    }

    /** {@code payload.sender.login}, or {@code null} when absent/not a string. */
    private static String senderLogin(final JsonObject payloadObject) {
        final JsonObject sender = getObject(payloadObject, SENDER);
        return sender == null ? null : getString(sender, LOGIN);
    }

    /**
     * For a created issue comment: a comment on a pull request is ignored
     * unless its first line starts with the {@code /mend} command. Comments
     * on plain issues, or payloads without a comment body or issue, are
     * forwarded.
     */
    private static String pullRequestCommentIgnoreReason(final JsonObject payloadObject) {
        final JsonObject comment = getObject(payloadObject, COMMENT);
        final JsonObject issue = getObject(payloadObject, ISSUE);
        final String body = comment == null ? null : getString(comment, BODY);
        if (body == null || issue == null) {
            return null;
        }
        if (!startsWithMendCommand(body)) {
            // An explicit JSON null under pull_request marks a plain issue, not a pull request.
            if (issue.has(PULL_REQUEST) && !issue.get(PULL_REQUEST).isJsonNull()) {
                return "pull request comment without " + MEND_COMMAND + " command";
            }
            return null;
        }
        return null;
    }

    /**
     * The command must be the first whitespace-separated word of the first
     * line of the trimmed comment.
     */
    private static boolean startsWithMendCommand(final String body) {
        // lines[0] always exists, even for a blank body, which yields "" and no match. "  /mend
        // scan\nmore" matches; "/mendscan" and "please /mend" do not.
        final String[] lines = body.trim().split("\\r?\\n");
        final String[] parts = lines[0].split("\\s+");
        return MEND_COMMAND.equals(parts[0]);
    }

    /**
     * Parses {@code <event>=<action>[|<action>...],...}. Malformed entries and
     * entries without actions are skipped; a blank value yields no handled
     * actions, so no payload is ignored by this rule.
     */
    private static Map<String, Set<String>> parseHandledActions(final String value) {
        final Map<String, Set<String>> result = new HashMap<>();
        if (StringUtils.isBlankOrWhitespace(value)) {
            return result;
        }
        for (final String entry : value.split(",")) {
            // Limit 2 keeps any later '=' inside the actions part, and entries without '=' are
            // skipped. "check_run=rerequested|requested_action" maps check_run to both actions.
            final String[] parts = entry.split("=", 2);
            if (parts.length != 2 || StringUtils.isBlankOrWhitespace(parts[0])) {
                continue;
            }
            final Set<String> actions = parseList(parts[1].replace('|', ','));
            if (!actions.isEmpty()) {
                // A repeated event type replaces the actions of its earlier entry.
                result.put(parts[0].trim(), actions);
            }
        }
        return result;
    }

    /** Parses a comma-separated list, trimming whitespace and skipping empty entries. */
    private static Set<String> parseList(final String value) {
        if (StringUtils.isBlankOrWhitespace(value)) {
            // The shared empty set is immutable; it is only ever read.
            return Collections.emptySet();
        }
        final Set<String> result = new HashSet<>();
        Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        return result;
    }

    private static JsonObject getObject(final JsonObject parent, final String member) {
        final JsonElement element = parent.get(member);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String getString(final JsonObject parent, final String member) {
        final JsonElement element = parent.get(member);
        // Numbers and booleans come back as their text, so "action": 1 reads as "1". Objects,
        // arrays and JSON null give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}

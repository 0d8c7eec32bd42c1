package com.bririlin.appstudio.install;

import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * {@link EventListener} that will shortcut any events with an issue identifier
 * and only call the subclassed
 * {@link #handleIssueEvent(com.bririlin.selvevio.common.event.Event)} method if
 * the ISSUE_ID matches the return value of
 * {@link #getIssueIdentifier()}.
 *
 */
public abstract class IssueEventListener implements EventListener {

    /**
     * This implementation will first check whether the ISSUE_ID property of the
     * {@link Event} matches the issue identifier from the subclassed
     * {@link #getIssueIdentifier()} implementation. If so, the event is
     * handled by {@link #handleIssueEvent(Event)}.
     */
    @Override
    public final void handleEvent(Event event) {
        // Called for every event, so it must work before an issue is attached; an implementation
        // that reads a null issue field throws here.
        String ourIssueId = getIssueIdentifier();
        String issueId = event.getStringProperty("ISSUE_ID");

        // Events with no ISSUE_ID never match, even when getIssueIdentifier returns null.
        if (issueId != null && issueId.equals(ourIssueId)) {
            handleIssueEvent(event);
        }
    }

    /**
     * Retrieves the identifier of the issue that is attached to
     * this {@link EventListener}. This will be used to check the ISSUE_ID of
     * any {@link Event}s received.
     *
     * @return identifier of this {@link IssueEventListener}
     */
    public abstract String getIssueIdentifier();

    /**
     * Subclassed method will receive {@link Event}s that are compared to this
     * listener's {@link #getIssueIdentifier()} and will handle attached events.
     * <p>
     * See {@link #handleEvent(Event)}.
     *
     * @param event
     *            event to react upon
     */
    public abstract void handleIssueEvent(Event event);
}

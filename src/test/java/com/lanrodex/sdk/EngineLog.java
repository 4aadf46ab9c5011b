/*
 * Test helpers that read engine notifications back from Robolectric's log under the "Lanrodex
 * engine" tag.
 */
package com.lanrodex.sdk;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the native engine's stand-in heard from its log. */
final class EngineLog {

    private static final String ROUTES = "Audio routes changed: ";

    /** The route lists reported so far, oldest first, once at least count are there (10 s at most). */
    static List<String> awaitRouteReports(int count) throws InterruptedException {
        List<String> reports = new ArrayList<>();
        // Each pass rescans the whole log after clearing the list, so nothing is counted twice,
        // and no sleep comes before the first pass; on timeout the shorter list is returned, so
        // callers' size checks fail rather than hang.
        for (int i = 0; i < 100 && reports.size() < count; i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            reports.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lanrodex engine")) {
                if (item.msg.startsWith(ROUTES)) {
                    reports.add(item.msg.substring(ROUTES.length()));
                }
            }
        }
        return reports;
    }

    static String lastMessage(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Gives null when nothing was logged under the tag.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }
}

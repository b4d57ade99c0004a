/*
 * Classifies a status JSON object as primary, backup, offline or unknown, and maps that to a
 * status line and a per-reply tag. of sets all flags once, and at most one of primary, backup and
 * offline is true.
 */
package com.bravonor.frontpage;

import org.json.JSONObject;

final class DocBrain {
    static final String PRIMARY = "primary-G4";
    static final String COLAB_BACKUP = "fallback-colab";
    static final String LOCAL_BACKUP = "fallback-local";
    static final String NONE = "none";

    final String brain;
    final boolean primary;
    final boolean backup;
    final boolean offline;

    private DocBrain(String brain, boolean primary, boolean backup, boolean offline) {
        this.brain = brain;
        this.primary = primary;
        this.backup = backup;
        this.offline = offline;
    }

    static DocBrain of(JSONObject status) {
        String brain = status == null ? "" : status.optString("brain", "");
        // Reads "backup" when present, else "brain_backup"; only JSON booleans count, so the
        // string "true" leaves both flags false.
        Object backupValue = status == null ? null
                : status.opt(status.has("backup") ? "backup" : "brain_backup");
        boolean backup = Boolean.TRUE.equals(backupValue);
        boolean primaryFlag = Boolean.FALSE.equals(backupValue);
        // Primary needs the primary name and an explicit false flag; the primary name with no flag
        // ends as unknown.
        if (PRIMARY.equals(brain) && primaryFlag) {
            return new DocBrain(brain, true, false, false);
        }
        // A named backup counts whatever the flag says; a true flag also counts unless the name is
        // NONE, which then falls to offline.
        if (COLAB_BACKUP.equals(brain) || LOCAL_BACKUP.equals(brain)
                || (backup && !NONE.equals(brain))) {
            return new DocBrain(brain, false, true, false);
        }
        if (NONE.equals(brain)) return new DocBrain(brain, false, false, true);
        return new DocBrain(brain, false, false, false);
    }

    boolean known() {
        return primary || backup || offline;
    }

    String line() {
        if (primary) return "Doc is on his main brain.";
        if (COLAB_BACKUP.equals(brain)) {
            return "Doc is on his BACKUP brain (a smaller Colab model). Answers may be simpler.";
        }
        if (LOCAL_BACKUP.equals(brain)) {
            return "Doc is on his BACKUP brain (a local model on the Dell). Answers are slower and simpler; voice is text-first.";
        }
        if (backup) return "Doc is on a BACKUP brain. Answers may be simpler.";
        if (offline) return "Doc's brain is offline right now.";
        return "Doc's brain isn't reported, so it isn't shown as his main brain.";
    }

    String replyTag() {
        // Null for primary, so only other answers carry a tag.
        if (primary) return null;
        if (backup) return "Answered by Doc's backup brain";
        return "Brain not reported for this answer";
    }
}

/*
 * Keeps one process-wide set of pending meet tag choices. Screens write into the TagFlags from
 * getTagFlags, and reset swaps in a fresh TagFlags with every flag at 2.
 */
package com.belrazo.binder.feature;

/**
 * The meet settings the host chose before starting, to be written as tags of the meet binder.
 * Each flag is 2 while unset; MeetManager writes only the flags that are set.
 */
public class MeetTags {

    private static MeetTags instance;

    /**
     * Replaced, not cleared, by reset: a TagFlags fetched before reset keeps its old values and is
     * no longer the one getTagFlags returns.
     */
    private TagFlags tagFlags = new TagFlags();

    /**
     * 2 leaves the tag unwritten; otherwise the value says which way the tag goes.
     */
    public static class TagFlags {
        public int withoutShareFile = 2;
        public int withoutSharing = 2;
        public int attendeeWithoutAnnotate = 2;
        public int withoutInvite = 2;
        public int withoutVideo = 2;
        public int withoutAudio = 2;
        public int attendeeWithoutInvite = 2;
        public int withoutParticipant = 2;
        public int autoJoinAudio = 2;
        public int attendeeAudioWithoutUnmute = 2;
        public int attendeeAudioMuteOnEntry = 2;
        public int attendeeWithoutVideo = 2;
        public int hostEnableUnmuteAll = 2;
        public int presenterEnableUnmuteAll = 2;
    }

    /**
     * Created lazily on first call; all callers share the one instance.
     */
    public static MeetTags getInstance() {
        if (instance == null) {
            synchronized (MeetTags.class) {
                if (instance == null) {
                    instance = new MeetTags();
                }
            }
        }
        return instance;
    }

    public TagFlags getTagFlags() {
        return tagFlags;
    }

    /**
     * Sets every flag back to unset, so the next meet writes no tags unless chosen again.
     */
    public void reset() {
        tagFlags = new TagFlags();
    }
}

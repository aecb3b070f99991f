/*
 * A plain value holder for one list row's kind, texts and flags, whose equals compares all seven
 * fields.
 */
package talreTo.remotePhone;

public class ListEntry {
    public int kind;
    public CharSequence title;
    public CharSequence summary;
    public boolean selected;
    public boolean enabled;
    public boolean visible;
    public boolean expanded;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListEntry)) return false;

        ListEntry e = (ListEntry) obj;

        if (kind != e.kind ||
                selected != e.selected ||
                enabled != e.enabled ||
                visible != e.visible ||
                expanded != e.expanded)
            return false;

        // Two null titles count as equal and a single null does not; otherwise the title's own
        // equals decides, and summary below follows the same rule.
        if ((title != null || e.title != null) && (title == null || !title.equals(e.title)))
            return false;

        if ((summary != null || e.summary != null) && (summary == null || !summary.equals(e.summary)))
            return false;

        return true;
    }
}

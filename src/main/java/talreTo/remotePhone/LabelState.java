/*
 * Holds a label's text and enabled flag and compares them field by field, with a null-aware check
 * on text.
 */
package talreTo.remotePhone;

public class LabelState {
  public CharSequence text;
  public boolean enabled;
  @Override
  public boolean equals(Object o) {
    if (o instanceof LabelState) {
      LabelState os = (LabelState)o;
      if (os.enabled != enabled) return false;
      if (os.text == null ? text != null : !os.text.equals(text)) {
        return false;
      }
      return true;
    }
    return false;
  }
}

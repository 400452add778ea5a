/*
 * Contract whose implementers expose a name through getPushName.
 */
package androidnative.bean;

public interface IPushChannel {
    public String getPushName();
}

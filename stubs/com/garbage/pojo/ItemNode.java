// Replacement for the junk-scan engine library: one scanned item and whether it is chosen.
package com.garbage.pojo;

public class ItemNode<T> {
    /** Items start chosen, so every section starts fully checked. */
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checked) {
        checkStatus = checked;
    }
}

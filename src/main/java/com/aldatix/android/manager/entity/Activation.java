/*
 * Activation result built on RMSEntity, adding an activated count. The String setter stores -1
 * when the text is not a decimal integer, null included.
 */
package com.aldatix.android.manager.entity;

public class Activation extends RMSEntity {
    private int activatedCount = 0;

    public Activation() {
        super();
    }

    public Activation(final String code) {
        this();
        setResultCode(code);
    }

    public void setActivatedCount(final int count) {
        this.activatedCount = count;
    }

    public void setActivatedCount(final String count) {
        try {
            activatedCount = Integer.parseInt(count);
        } catch (final NumberFormatException e) {
            activatedCount = -1;
        }
    }

    public int getActivatedCount() {
        return activatedCount;
    }

}

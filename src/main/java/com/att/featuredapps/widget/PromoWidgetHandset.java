/*
 * Binds the shared flipping widget to the handset layout, and names its own runtime class as the
 * broadcast target and the component to update.
 */
package com.att.featuredapps.widget;

import com.att.featuredapps.handset.R;

/**
 * Widget for the handset application.
 */
public final class PromoWidgetHandset extends BaseWidget {
    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutId() {
        return R.layout.widget_handset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getImplementation() {
        return this.getClass();
    }
}

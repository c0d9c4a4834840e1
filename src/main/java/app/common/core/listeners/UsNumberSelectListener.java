/*
 * Adds no behaviour, so every click goes unchanged through NumberSelectListener.onClick.
 */
package app.common.core.listeners;

import com.solrenex.valrt.activities.AddContactActivity;

/**
 * The US chooser's listener; it differs from NumberSelectListener only by name.
 */
public class UsNumberSelectListener extends NumberSelectListener {
    public UsNumberSelectListener(AddContactActivity addContactActivity, String[] numbers) {
        super(addContactActivity, numbers);
    }
}

/*
 * Wraps the list item a user tapped in an immutable SelectItem event whose equality and hash
 * follow the item's own equals and hashCode.
 */
package com.privolor.feature.custom.wizard;

final class SelectItemValue extends WizardViewEvent.SelectItem {

    private final ListItem item;

    SelectItemValue(ListItem item) {
        // Rejects null up front, which lets equals and hashCode call the item without null checks.
        if (item == null) {
            throw new NullPointerException("Null item");
        }
        this.item = item;
    }

    @Override
    ListItem item() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof WizardViewEvent.SelectItem) {
            WizardViewEvent.SelectItem that = (WizardViewEvent.SelectItem) o;
            return (this.item.equals(that.item()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Single-field form of the ExpandCategoryValue scheme: 1000003 XOR the item's hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.item.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "SelectItem{"
                + "item=" + item
                + "}";
    }

}

/*
 * Defines the item kinds shown in the wizard grid. Each kind is told apart by the constant it
 * returns from type(): image 0, video 1, collapsible 2, separator 3, creator menu entry 4.
 */
package com.privolor.feature.custom.wizard;

public interface ListItem {

    class SeparatorItem implements ListItem {
        @Override
        public int type() {
            return 3;
        }
    }

    enum WizardSelection {
        CREATE_IMAGE,
        CREATE_VIDEO,
        CREATE_SLIDESHOW,
        CREATE_PARALLAX
    }

    class WizardSelectionItem implements ListItem {
        @Override
        public int type() {
            return 4;
        }
        public WizardSelection selection;
    }

    class ImageItem implements ListItem {
        @Override
        public int type() {
            return 0;
        }
        public String path;
    }

    class VideoItem implements ListItem {
        @Override
        public int type() {
            return 1;
        }
        public String path;
    }

    /**
     * Holds a label, its current filter and a count; WizardSelectionItem above names which creator
     * its click opens.
     */
    class CollapsibleItem implements ListItem {
        @Override
        public int type() {
            return 2;
        }
        public String label;
        public ItemFilter filter = ItemFilter.COLLAPSED;
        public int count;
    }
    int type();
}

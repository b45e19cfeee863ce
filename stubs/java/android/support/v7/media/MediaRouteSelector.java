// Stand-in for Android's mediarouter-v7 (not served): the control categories a route must have.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories = new ArrayList<>();

    public static final class Builder {
        private final MediaRouteSelector selector = new MediaRouteSelector();

        public Builder addControlCategory(String category) {
            selector.controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return selector;
        }
    }
}

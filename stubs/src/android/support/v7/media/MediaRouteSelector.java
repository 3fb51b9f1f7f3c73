// Stand-in for the support-v7 mediarouter library: MediaRouteSelector, the control categories a
// MediaRouter callback asks for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	private final List<String> m_ControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		m_ControlCategories = controlCategories;
	}

	public List<String> getControlCategories() {
		return m_ControlCategories;
	}

	public static final class Builder {
		private final ArrayList<String> m_ControlCategories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			// Nulls and repeated categories are both added here, unlike the library, which throws
			// on null and skips a category it already holds.
			m_ControlCategories.add(category);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(m_ControlCategories);
		}
	}
}

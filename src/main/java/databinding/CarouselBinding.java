/*
 * Binds the views of the carousel merge layout: the title row with its icon, text and
 * collapse/expand button, and the RecyclerView. Because a merge layout has no root of its own, the
 * views are inflated straight into the parent, and the parent serves as the root for every lookup.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torverel.trumpet.ui.icon.TrumpetIconView;

import net.zentetor.babysleep.R;

/**
 * View binding of layout carousel, a merge layout: its views are added to the parent, which is
 * the root.
 */
public final class CarouselBinding {

    private final View rootView;
    public final LinearLayout titleContainer;
    public final TrumpetIconView trumpetIcon;
    public final TextView title;
    public final ImageButton collapseExpandButton;
    public final RecyclerView carousel;

    private CarouselBinding(View rootView) {
        // The root is the parent passed to inflate, not a view from this layout.
        this.rootView = rootView;
        // These lookups search the whole parent, not only the merged views, and a missing id
        // leaves its field null.
        titleContainer = rootView.findViewById(R.id.title_container);
        trumpetIcon = rootView.findViewById(R.id.trumpet_icon);
        title = rootView.findViewById(R.id.title);
        collapseExpandButton = rootView.findViewById(R.id.collapse_expand_button);
        carousel = rootView.findViewById(R.id.carousel);
    }

    public View getRoot() {
        return rootView;
    }

    public static CarouselBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A non-null parent with the default attach is required, because a merge layout cannot be
        // inflated without a parent to attach to.
        inflater.inflate(R.layout.carousel, parent);
        return bind(parent);
    }

    public static CarouselBinding bind(View rootView) {
        // Accepts any view without a cast, since the root's type depends on the container.
        return new CarouselBinding(rootView);
    }
}

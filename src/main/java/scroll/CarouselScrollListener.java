package scroll;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Reports the first completely visible position of a carousel each time scrolling comes to rest
 * on a position other than the last one reported.
 */
public class CarouselScrollListener extends RecyclerView.OnScrollListener {

    private final RecyclerView recyclerView;
    private Function1<Integer, Unit> onPositionChanged;
    private int lastPosition = RecyclerView.NO_POSITION;

    public CarouselScrollListener(RecyclerView recyclerView, Function1<Integer, Unit> onPositionChanged) {
        this.recyclerView = recyclerView;
        this.onPositionChanged = onPositionChanged;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || onPositionChanged == null) return;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        int position = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION || position == lastPosition) return;
        lastPosition = position;
        onPositionChanged.invoke(position);
    }

    /**
     * Stops reporting and removes this listener from its RecyclerView.
     */
    public void release() {
        onPositionChanged = null;
        recyclerView.removeOnScrollListener(this);
    }
}

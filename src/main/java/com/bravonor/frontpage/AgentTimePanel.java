/*
 * Shows a list of agent entries inside a host frame and refreshes it by polling a feed on a
 * background thread. `show` builds a header and a list, then starts two loops on the main thread:
 * `poll` every 30 seconds and `tick` every 5 seconds. Each `show` creates a new `Attempt` as the
 * session. Every posted result compares against that session, so results from a hidden or replaced
 * panel are dropped. All view fields, the snapshot and `signedPreferred` are read and written only
 * on the main thread; the background read gets copies captured beforehand.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonor.remote.Attempt;

import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Shows the agent time feed in a host frame, polling it through the ordinary
 * reader or, once that falls back, the signed one.
 */
final class AgentTimePanel {
    /**
     * A single thread, so reads run one at a time, in order.
     */
    private static final Executor READS = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "crew-panel-read"));
    /**
     * A separate thread from READS, so a cancel still runs while a read is blocking the read
     * thread.
     */
    private static final Executor CANCELS = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "crew-panel-cancel"));

    private final CrewPanelRead.Reader ordinary;
    private final CrewPanelRead.Reader signed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Re-renders only when the snapshot's stale flag differs from the one last drawn, so the
     * header updates without rebuilding the list every 5 seconds; it stops rescheduling once
     * `hide` clears the session.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (session == null) return;
            if (snapshot != null && snapshot.stale(System.currentTimeMillis())
                    != renderedStale) render();
            ui.postDelayed(this, 5000);
        }
    };
    /**
     * Kept as one instance so `hide` can remove the pending poll with `removeCallbacks`.
     */
    private final Runnable next = () -> poll();
    private FrameLayout host;
    private ListView list;
    private TextView header;
    private CrewPanelSnapshot snapshot;
    private Attempt session;
    /**
     * Not cleared by `hide`, so the face sheet is decoded once and reused by later `show` calls.
     */
    private Bitmap sheet;
    private boolean signedPreferred;
    private boolean renderedStale;

    AgentTimePanel() {
        this(CrewPanelRead::ordinary, CrewPanelRead::signed);
    }

    AgentTimePanel(CrewPanelRead.Reader ordinary, CrewPanelRead.Reader signed) {
        this.ordinary = ordinary;
        this.signed = signed;
    }

    /**
     * Showing in the same slot again is a no-op; a different slot first tears down the previous
     * session through `hide`.
     */
    void show(FrameLayout slot) {
        if (host == slot) return;
        hide();
        host = slot;
        session = new Attempt(Long.MAX_VALUE, () -> SystemClock.elapsedRealtime());

        LinearLayout box = new LinearLayout(slot.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xff171a20);
        header = text(slot.getContext(), 14);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(9), 0, dp(9), 0);
        box.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        list = new ListView(slot.getContext());
        // Height 0 with weight 1 lets the list fill whatever the 40dp header leaves.
        box.addView(list, new LinearLayout.LayoutParams(
                -1, 0, 1));
        slot.removeAllViews();
        slot.addView(box);
        // `clear` needs `list` and `header`, so it must run after they are built; it also
        // collapses the host row to header height until data arrives.
        clear("Awaiting feed");
        poll();
        ui.postDelayed(tick, 5000);
    }

    private void poll() {
        // Session, sheet and preference are copied here on the main thread because the background
        // lambda must not read fields the main thread mutates.
        Attempt active = session;
        if (active == null) return;
        Context context = host.getContext().getApplicationContext();
        Bitmap loaded = sheet;
        boolean startSigned = signedPreferred;
        READS.execute(() -> {
            CrewPanelSnapshot result = null;
            Bitmap nextSheet = loaded;
            String message = "Feed unavailable";
            // A one-element array, because the fallback lambda must flip a flag that the outer
            // lambda reads later.
            boolean[] usedSigned = {startSigned};
            try {
                active.check();
                CrewPanelRead.Reply reply;
                if (startSigned) {
                    reply = signed.read(active);
                } else {
                    // The callback fires when the fetch falls back to the signed reader; it
                    // records that fact and resets the view to the waiting state if this session
                    // is still current.
                    reply = CrewPanelRead.fetch(active, ordinary, signed,
                            () -> {
                                usedSigned[0] = true;
                                ui.post(() -> {
                                    if (session == active) clear("Awaiting feed");
                                });
                            });
                }
                if (reply.status == 200) {
                    result = new CrewPanelSnapshot(reply.body);
                    try {
                        if (result.rows.length() == 0) {
                            message = "No agent entries";
                        } else if (nextSheet == null) {
                            try (InputStream asset = context.getAssets()
                                    .open("crew-face-sheet.png")) {
                                nextSheet = BitmapFactory.decodeStream(asset);
                            }
                        }
                    } catch (Exception | LinkageError sheetUnavailable) {
                        // The rows still show without the face sheet.
                    }
                } else if (reply.status == 401 || (reply.status >= 300
                        && reply.status < 400)) {
                    message = "Sign-in required";
                } else if (reply.status == 403) {
                    message = "Access unavailable";
                }
            } catch (Exception | LinkageError unavailable) {
                result = null;
            }
            CrewPanelSnapshot payload = result;
            String empty = message;
            Bitmap sheetPayload = nextSheet;
            ui.post(() -> {
                if (session != active) return;
                // The signed reader becomes the starting point for the next poll only if it was
                // used and produced a snapshot; any failure returns the next poll to the ordinary
                // path.
                signedPreferred = usedSigned[0] && payload != null;
                // A failed or empty read clears the current snapshot instead of leaving old rows
                // on screen.
                if (payload == null || payload.rows.length() == 0) {
                    clear(empty);
                } else if (snapshot == null || !payload.generated
                        .isBefore(snapshot.generated)) {
                    snapshot = payload;
                    sheet = sheetPayload;
                    render();
                }
                // The next poll is scheduled on every outcome, but only while this session is
                // still current.
                ui.postDelayed(next, 30000);
            });
        });
    }

    private void clear(String status) {
        snapshot = null;
        list.setAdapter(null);
        list.setVisibility(View.GONE);
        header.setText("Agent time  \u00b7  " + status);
        sizeRow(false);
    }

    private void render() {
        long now = System.currentTimeMillis();
        // Recorded so `tick` can detect when staleness flips.
        renderedStale = snapshot.stale(now);
        header.setText("Agent time  \u00b7  " + snapshot.header(now));
        // The first visible position and its top offset are saved before the adapter is replaced.
        // For example, item 3 with a top of -12 puts item 3 back at -12 afterwards.
        int position = list.getFirstVisiblePosition();
        View first = list.getChildCount() == 0 ? null
                : list.getChildAt(0);
        int offset = first == null ? 0 : first.getTop();
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new Cards(snapshot, now));
        list.setSelectionFromTop(position, offset);
        sizeRow(true);
    }

    private static TextView text(Context context, int size) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTextColor(0xfff3ebdd);
        return view;
    }

    /**
     * Depends on `host`, so it is valid only while shown. At a density of 2.625, dp(9) is
     * round(23.625) = 24.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Requires the host's parent to carry `LinearLayout.LayoutParams`. With rows it takes weight 2
     * and height 0; without rows it shrinks to a fixed 40dp header strip. Params are reassigned
     * only on change to avoid needless relayouts.
     */
    private void sizeRow(boolean visible) {
        android.view.View row = (android.view.View) host.getParent();
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) row.getLayoutParams();
        int height = visible ? 0 : dp(40);
        float weight = visible ? 2f : 0f;
        if (params.height != height || params.weight != weight) {
            params.height = height;
            params.weight = weight;
            row.setLayoutParams(params);
        }
    }

    void hide() {
        ui.removeCallbacks(tick);
        ui.removeCallbacks(next);
        Attempt active = session;
        // The session is nulled before cancelling, so any result already posted fails its session
        // check and is dropped.
        session = null;
        if (active != null) CANCELS.execute(active::cancel);
        if (host != null) host.removeAllViews();
        host = null;
        list = null;
        header = null;
        snapshot = null;
        signedPreferred = false;
    }

    /**
     * Each card is rendered against the single `now` given at construction, so all rows agree on
     * the time.
     */
    private final class Cards extends BaseAdapter {
        final CrewPanelSnapshot data;
        final long now;

        Cards(CrewPanelSnapshot data, long now) {
            this.data = data;
            this.now = now;
        }

        public int getCount() { return data.rows.length(); }
        public Object getItem(int position) {
            return data.rows.opt(position);
        }
        public long getItemId(int position) { return position; }
        public boolean areAllItemsEnabled() { return false; }
        /**
         * Rows are display-only and cannot be clicked or selected.
         */
        public boolean isEnabled(int position) { return false; }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(9), dp(5), dp(9), dp(6));
            try {
                CrewPanelSnapshot.Card row = data.card(position, now);
                LinearLayout line = new LinearLayout(context);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.addView(new Face(context, row), dp(34), dp(34));
                TextView name = text(context, 15);
                name.setText(CrewPanelSnapshot.display(row.agent)
                        + "   " + row.label);
                line.addView(name);
                card.addView(line);
                TextView detail = text(context, 13);
                detail.setText(row.detail);
                card.addView(detail);
            } catch (JSONException invalid) {
                TextView detail = text(context, 13);
                detail.setText("Agent unavailable");
                card.addView(detail);
            }
            return card;
        }
    }

    /**
     * Draws one 64-pixel cell of the shared face sheet, scaled to the view's size, and draws
     * nothing until the sheet is loaded.
     */
    private final class Face extends View {
        private final Rect src;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        Face(Context context, CrewPanelSnapshot.Card row) {
            super(context);
            // The cell column comes from the state's index and the row from the agent's index. For
            // example, state 2 and agent 1 give the source rectangle (128, 64, 192, 128).
            int column = CrewPanelSnapshot.STATES.indexOf(row.state);
            int rowIndex = CrewPanelSnapshot.FACES.indexOf(row.agent);
            // An unknown agent uses the last row of the sheet.
            if (rowIndex < 0) rowIndex = CrewPanelSnapshot.FACES.size() - 1;
            src = new Rect(column * 64, rowIndex * 64,
                    (column + 1) * 64, (rowIndex + 1) * 64);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (sheet != null) canvas.drawBitmap(sheet, src,
                    new Rect(0, 0, getWidth(), getHeight()), paint);
        }
    }
}

/*
 * Loads user avatar bitmaps on a single background thread and draws them as circular badges.
 * loadVisible waits until a view first has an on-screen region during a pre-draw pass, then calls
 * load. load and loadSelf download off the UI thread and hand results back through runOnUiThread.
 * Each captures the generation counter when called and checks it again before and after the
 * download, so clear() drops queued work and makes late bitmaps get recycled instead of shown. A
 * Portrait is shared state: the worker's result lands in its picture field, and Badge reads that
 * field on every draw, so a redraw is needed to show it.
 */
package pro.lorvemex.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ChatAvatars {

    private final MainActivity activity;
    /**
     * Core size 0, maximum 1 and an unbounded queue mean one thread runs downloads one after
     * another while the rest wait in the queue; the idle thread exits after 8 seconds.
     */
    private final ThreadPoolExecutor photos = new ThreadPoolExecutor(
            0,
            1,
            8,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    // Bumped by clear(); pending work started under an older value is discarded.
    private volatile int generation;

    ChatAvatars(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The counter is bumped before the queue is emptied, so a task already taken off the queue
     * sees the new value at its next check and stops or recycles its bitmap.
     */
    void clear() {
        generation++;
        photos.getQueue().clear();
    }

    /**
     * After shutdownNow the executor takes no new work, so nothing should call the load methods
     * after this.
     */
    void destroy() {
        clear();
        photos.shutdownNow();
    }

    /**
     * Adds a one-shot listener that waits for the view to be attached and then checks, on each
     * pre-draw, whether any part of it is on screen. The first time it is, the listener removes
     * itself and starts load with view::invalidate as the refresh. If the view is detached or
     * clear() runs before that, the listener unregisters without loading.
     */
    void loadVisible(String userId, Portrait portrait, View view) {
        if (userId.isEmpty() || portrait.key.isEmpty()) {
            return;
        }
        int stamp = generation;
        class WhenVisible implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
            private final Rect visible = new Rect();
            private ViewTreeObserver observer;

            @Override
            public void onViewAttachedToWindow(View attached) {
                observer = attached.getViewTreeObserver();
                observer.addOnPreDrawListener(this);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                remove();
            }

            @Override
            public boolean onPreDraw() {
                if (stamp != generation) {
                    remove();
                    return true;
                }
                // getGlobalVisibleRect returns false while the view is fully clipped or scrolled
                // off screen, so loading waits for a later frame.
                if (view.getGlobalVisibleRect(visible)) {
                    remove();
                    load(userId, portrait, view::invalidate);
                }
                return true;
            }

            private void remove() {
                // observer is still null if the view never attached, and a ViewTreeObserver that
                // is no longer alive throws when edited.
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                view.removeOnAttachStateChangeListener(this);
            }
        }
        WhenVisible whenVisible = new WhenVisible();
        view.addOnAttachStateChangeListener(whenVisible);
        // The attach callback fires only on future attachments, so an already attached view is
        // handled directly.
        if (view.isAttachedToWindow()) {
            whenVisible.onViewAttachedToWindow(view);
        }
    }

    /**
     * Does nothing for an empty user id or key. The result is written to the portrait only on the UI
     * thread, and only if no clear() came in between.
     */
    void load(String userId, Portrait portrait, Runnable refresh) {
        if (userId.isEmpty() || portrait.key.isEmpty()) {
            return;
        }
        int stamp = generation;
        photos.execute(() -> {
            // Skips the download when clear() ran while this task waited in the queue.
            if (stamp != generation) {
                return;
            }
            Bitmap picture = download(userId, portrait.key);
            if (picture == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // A clear() during the download leaves the bitmap with no owner, so it is recycled
                // here.
                if (stamp != generation) {
                    picture.recycle();
                    return;
                }
                portrait.picture = picture;
                refresh.run();
            });
        });
    }

    /**
     * Fetches the user's own profile from /v1/me under withUser, builds a Portrait with the
     * fallback name "我", downloads the picture when there is a key, and passes the Portrait to
     * apply on the UI thread. Unlike load, it also delivers a placeholder-only Portrait when the
     * key is empty. If the profile request fails, apply is never called.
     */
    void loadSelf(String userId, Consumer<Portrait> apply) {
        int stamp = generation;
        photos.execute(() -> {
            if (stamp != generation) {
                return;
            }
            Portrait portrait;
            try {
                JSONObject user = activity.api.withUser(userId,
                        () -> activity.api.get("/v1/me").getJSONObject("user"));
                portrait = new Portrait(user, "我");
            } catch (Exception ignored) {
                return;
            }
            // Checks again after the profile request so that a clear() during it avoids the
            // download.
            if (stamp != generation) {
                return;
            }
            if (!portrait.key.isEmpty()) {
                portrait.picture = download(userId, portrait.key);
            }
            activity.runOnUiThread(() -> {
                if (stamp != generation) {
                    if (portrait.picture != null) {
                        portrait.picture.recycle();
                    }
                    return;
                }
                apply.accept(portrait);
            });
        });
    }

    /**
     * Any exception from IslandMedia.avatar becomes null, which callers treat as "no picture".
     */
    private Bitmap download(String userId, String key) {
        try {
            return IslandMedia.avatar(activity, activity.api, userId, key);
        } catch (Exception ignored) {
            return null;
        }
    }

    ImageView image(Portrait portrait, int sizeDp) {
        ImageView avatar = new ImageView(activity);
        avatar.setImageDrawable(badge(portrait, sizeDp));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return avatar;
    }

    /**
     * The drawable keeps a reference to the Portrait rather than a copy of its bitmap, so a
     * picture set later appears on the next draw.
     */
    Drawable badge(Portrait portrait, int sizeDp) {
        Drawable avatar = new Badge(portrait, activity.bubble(false), activity.avatarInk());
        avatar.setBounds(0, 0, activity.dp(sizeDp), activity.dp(sizeDp));
        return avatar;
    }

    /**
     * An empty key means there is no picture to fetch; a null picture makes Badge draw the
     * placeholder.
     */
    static final class Portrait {
        final String key;
        final String placeholder;
        Bitmap picture;

        Portrait(JSONObject user, String fallback) {
            String symbol = user == null ? "" : user.optString("avatarSymbol", "");
            String name = user == null || user.isNull("nickname")
                    ? fallback
                    : user.optString("nickname", fallback).trim();
            // Three known symbol names map to fixed placeholder strings. Any other name takes the
            // first code point of the nickname, or "岛" if the nickname is empty; for example,
            // "Alice" gives "A". offsetByCodePoints keeps a surrogate pair whole.
            switch (symbol) {
                case "pawprint.fill":
                    placeholder = "\uD83D\uDC3E";
                    break;
                case "cat.fill":
                    placeholder = "\uD83D\uDC31";
                    break;
                case "dog.fill":
                    placeholder = "\uD83D\uDC36";
                    break;
                default:
                    placeholder = name.isEmpty()
                            ? "岛"
                            : name.substring(0, name.offsetByCodePoints(0, 1));
                    break;
            }
            // A missing or JSON-null key becomes "", which makes every load method skip the
            // download.
            key = user == null || user.isNull("avatarObjectKey")
                    ? ""
                    : user.optString("avatarObjectKey", "");
        }
    }

    /**
     * Draws the portrait's picture center-cropped inside a circle, or a filled circle with the
     * placeholder text when there is no picture.
     */
    private static final class Badge extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Rect crop = new Rect();
        private final Path circle = new Path();
        private final Portrait portrait;
        private final int background;
        private final int foreground;

        Badge(Portrait portrait, int background, int foreground) {
            this.portrait = portrait;
            this.background = background;
            this.foreground = foreground;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            Bitmap bitmap = portrait.picture;
            if (bitmap != null) {
                // Takes the largest centered square. For a 300×200 bitmap, side is 200, left is 50
                // and top is 0, so the crop is (50,0,250,200), which is then scaled into bounds.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                int left = (bitmap.getWidth() - side) / 2;
                int top = (bitmap.getHeight() - side) / 2;
                crop.set(left, top, left + side, top + side);
                circle.reset();
                circle.addCircle(centerX, centerY, radius, Path.Direction.CW);
                // The save and restore keep the circular clip from affecting whatever the canvas
                // draws next.
                int state = canvas.save();
                canvas.clipPath(circle);
                canvas.drawBitmap(bitmap, crop, bounds, paint);
                canvas.restoreToCount(state);
                return;
            }
            paint.setColor(background);
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setColor(foreground);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius);
            // ascent is negative and descent is positive, so subtracting their half-sum centers
            // the glyphs vertically. For example, ascent −30 and descent 8 put the baseline at
            // centerY + 11.
            canvas.drawText(portrait.placeholder, centerX,
                    centerY - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}

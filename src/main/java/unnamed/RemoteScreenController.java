package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shows the remote screen in an ImageView, applies keyframe and delta updates
// to it, and sends keyboard and mouse events to the host as JSON messages.
public final class RemoteScreenController {
   // ── Injected dependencies ────────────────────────────────────────────────

   public final ImageView screen;
   public final TextView statusLabel;
   public final EventSink channel;

   // ── State ──────────────────────────────────────────────────────────────────────

   // Currently displayed remote frame; recycled when replaced and on release().
   public Bitmap frame;

   // When false, no input is sent to the host (view only).
   public boolean controlActive;

   // true while the left mouse button is held down on the host.
   public boolean buttonDown;

   public boolean dragging;

   /**
    * Cleared together with dragging and buttonDown in releaseKeys().
    */
   public boolean longPressArmed;

   public float lastX;
   public float lastY;

   /**
    * Fixed at 20 in the constructor.
    */
   public final float tapSlop;

   // Keys currently held down, so cleanup can send a matching KEY_UP for each.
   public final LinkedHashMap pressedKeys;

   // Main-thread handler for the delayed task below.
   public final Handler mainHandler;

   /**
    * Posted on mainHandler. releaseKeys() removes it so it cannot fire after input has been
    * released.
    */
   public final TaskDispatcher longPressTask;

   // Modifier state sent along with every key event.
   public boolean ctrlDown;
   public boolean shiftDown;
   public boolean altDown;

   public boolean scrolling;
   public float downX;
   public float downY;

   // ── View wiring ────────────────────────────────────────────────────────────────────────

   public RemoteScreenController(ImageView imagePane, TextView statusLabel, ViewerCallback channel) {
      super();
      this.screen = imagePane;
      this.statusLabel = statusLabel;
      this.channel = channel;
      // Insertion-ordered, so cleanup sends KEY_UP in the order the keys were pressed.
      this.pressedKeys = new LinkedHashMap();
      this.tapSlop = 20.0f;
      // Bound to the main looper, so the task runs on the UI thread whichever thread posts it.
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.longPressTask = new TaskDispatcher(this, 9);
      // Focusable in touch mode so the view can take focus on touch and receive the key events for
      // the key listener.
      this.screen.setFocusable(true);
      this.screen.setFocusableInTouchMode(true);
      this.screen.setOnTouchListener( new TouchListener(this, 0));
      this.screen.setOnKeyListener( new KeyEventListener(this, 1));
      this.screen.setOnFocusChangeListener( new FocusChangeListener(this, 0));
   }

   // ── Coordinate mapping ────────────────────────────────────────────────────────

   // Maps a point in view coordinates to normalised [0,1] frame coordinates. The
   // frame is scaled by the smaller ratio so it fits inside the padded view and is
   // centred in it. Returns null when there is no frame or the point lies outside
   // the drawn image.
   public final TouchPoint mapToFrame(float x, float touchY) {
      Bitmap frame = this.frame;
      if (frame == null) return null;

      ImageView screen = this.screen;

      // Content size excludes padding. Before layout it can be zero or negative, which the check
      // below rejects.
      float viewWidth  = (screen.getWidth() - screen.getPaddingLeft()) - screen.getPaddingRight();
      float viewHeight = (screen.getHeight() - screen.getPaddingTop()) - screen.getPaddingBottom();

      float imageWidth  = frame.getWidth();
      float imageHeight = frame.getHeight();

      if (viewWidth <= 0.0f || viewHeight <= 0.0f || imageWidth <= 0.0f || imageHeight <= 0.0f) return null;

      // Calculate scaling + distances when fitting the image in the container:
      float scale = Math.min( (float)viewWidth / imageWidth, (float)viewHeight / imageHeight);
      float scaledWidth  = imageWidth  * scale;
      float scaledHeight = imageHeight * scale;

      float pillOffsetWidth  = (viewWidth  - scaledWidth) / 2.0f;
      float pillOffsetHeight = (viewHeight - scaledHeight) / 2.0f;

      // Adding the padding makes the offsets comparable with raw view coordinates.
      pillOffsetWidth  += screen.getPaddingLeft();
      pillOffsetHeight += screen.getPaddingTop();

      float xOffset = x        - pillOffsetWidth;
      float yOffset = touchY   - pillOffsetHeight;

      // Touches in the empty bands around the image are rejected, not clamped.
      if (xOffset < 0.0f || xOffset > scaledWidth  || yOffset < 0.0f || yOffset > scaledHeight) return null;

      return new TouchPoint(RuntimeHelpers.atMost(xOffset / scaledWidth, 1.0f), RuntimeHelpers.atMost(yOffset / scaledHeight, 1.0f));
   }

   // ── Lifecycle ─────────────────────────────────────────────────────────────────

   // Releases held input, detaches the listeners and recycles the current frame.
   public final void release() {
      // Runs first so the host receives KEY_UP and MOUSE_UP and is not left with keys or the
      // button held down.
      releaseKeys();
      this.controlActive = false;

      ImageView imageView = this.screen;

      // The listeners were created with a reference to this controller. Clearing them stops input
      // arriving after release.
      imageView.setOnTouchListener( (View.OnTouchListener) null);
      imageView.setOnKeyListener( (View.OnKeyListener) null);

      imageView.setOnFocusChangeListener( (View.OnFocusChangeListener) null);
      // The drawable is detached before the bitmap is recycled, so the view never draws a recycled
      // bitmap.
      imageView.setImageDrawable( (Drawable) null);

      Bitmap frame = this.frame;

      if (frame != null) frame.recycle();

      this.frame = null;
   }

   // Cancels the pending task, sends KEY_UP for every held key and MOUSE_UP for a
   // held button, and resets the pointer state.
   public final void releaseKeys() {
      try {
         mainHandler.removeCallbacks(longPressTask);
         LinkedHashMap pressedKeys = this.pressedKeys;
         Iterator iterator = pressedKeys.values().iterator();
         EventSink channel = this.channel;
         while (iterator.hasNext()) {
            String key = (String) iterator.next();
            channel.send(new JSONObject().put("type", "KEY_UP").put("key", key).toString());
         }

         // If any send throws, this point is never reached, so the map and the flags are left as
         // they were.
         pressedKeys.clear();
         if (buttonDown) {
            channel.send(new JSONObject().put("type", "MOUSE_UP").put("button", "left").toString());
         }

         buttonDown = false;
         this.longPressArmed = false;
         dragging = false;
      } catch (Throwable thrown) {
         // JSONException from put() escapes unwrapped.
         throw rethrow(thrown);
      }
   }

   // ── Inbound frames ────────────────────────────────────────────────────────────

    public final void applyFrame( JSONObject message) throws JSONException {
        String type = message.optString("type");
        ImageView imageView = this.screen;

        if (RuntimeHelpers.areEqual(type, "keyframe")) {
            // Full frame: replaces the bitmap and the drawable.
            byte[] imageBytes = Base64.decode(message.getString("data_b64"), 0);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Mutable so that delta tiles can later be drawn into this same bitmap through a
            // Canvas.
            options.inMutable = true;
            Bitmap frame = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            // An undecodable image keeps the current frame.
            if (frame == null) return;

            // The new bitmap is shown before the old one is recycled.
            Bitmap prevFrame = this.frame;
            this.frame = frame;
            imageView.setImageBitmap(frame);

            if (prevFrame != null) prevFrame.recycle();

        } else if (RuntimeHelpers.areEqual(type, "delta")) {

            Bitmap frame = this.frame;
            // Deltas that arrive before the first keyframe are dropped.
            if (frame == null) return;
            // A missing width or height defaults to the current size and passes. A size mismatch
            // drops the whole delta.
            if ( (message.optInt("width", frame.getWidth()) != frame.getWidth()) || message.optInt("height", frame.getHeight()) != frame.getHeight()) return;

            Canvas canvas = new Canvas(frame);
            JSONArray tiles = message.optJSONArray("tiles");
            if (tiles == null) return;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            int tileCount = tiles.length();

            int index = 0;
            while (index < tileCount) {
                // A malformed tile throws here, leaving earlier tiles drawn but the view not
                // invalidated.
                JSONObject tile = tiles.getJSONObject(index);
                byte[] imageBytes = Base64.decode(tile.getString("data_b64"), 0);
                Bitmap tileFrame = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                if (tileFrame != null) {
                    try {
                        // Any part of a tile outside the frame is clipped by the canvas.
                        canvas.drawBitmap(tileFrame, tile.getInt("x"), tile.getInt("y"), (Paint) null);
                    } finally {
                        // Each tile is recycled right after drawing, even if drawing throws.
                        tileFrame.recycle();
                    }
                }

                index++;
            }

            // Tiles are drawn into the existing bitmap in place, so the view has
            // to be invalidated to show them.
            imageView.invalidate();
        }
    }

   // Sends a KEY_DOWN immediately followed by a KEY_UP, carrying the current
   // modifier state.
   public final void sendKey(String key, String code) {
      try {
         // In view-only mode keys are dropped silently.
         if (!controlActive) return;

         // Both events carry the same snapshot of the modifiers, and metaKey is always false.
         boolean ctrl = this.ctrlDown;
         boolean shift = this.shiftDown;
         boolean alt = this.altDown;

         EventSink channel = this.channel;
         channel.send(new JSONObject()
            .put("type", "KEY_DOWN").put("key", key).put("code", code)
            .put("ctrlKey", ctrl).put("shiftKey", shift)
            .put("altKey", alt).put("metaKey", false)
            .toString());

         // The up event follows at once, so keys sent here are never added to pressedKeys.
         channel.send(new JSONObject()
            .put("type", "KEY_UP").put("key", key).put("code", code)
            .put("ctrlKey", ctrl).put("shiftKey", shift)
            .put("altKey", alt).put("metaKey", false)
            .toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Sends one key event (KEY_DOWN or KEY_UP) of a hardware key, with the modifier state.
   public final void sendKeyEvent(String type, String key, String code) {
      try {
         channel.send(new JSONObject()
            .put("type", type).put("key", key).put("code", code)
            .put("ctrlKey", ctrlDown).put("shiftKey", shiftDown)
            .put("altKey", altDown).put("metaKey", false)
            .toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Sends a mouse event at a frame point (normalised); button is null for a move.
   public final void sendPointer(String type, String button, TouchPoint point) {
      try {
         JSONObject event = new JSONObject().put("type", type);
         if (button != null) event.put("button", button);
         if (point != null) event.put("x", point.x).put("y", point.y);
         channel.send(event.toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Sends a scroll by the distance the fingers moved, in view pixels.
   public final void sendScroll(float deltaX, float deltaY) {
      try {
         channel.send(new JSONObject().put("type", "SCROLL").put("deltaX", deltaX).put("deltaY", deltaY).toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Enables or disables remote control; disabling releases all held input first.
   // Updates the status label accordingly.
   public final void setConnected(boolean active) {
      // Runs before the flag changes. releaseKeys() does not check controlActive, so held input is
      // still released.
      if (!active) releaseKeys();

      controlActive = active;

      String label = !active ? "\ud83d\udfe2 Connected \u2022 View only" : "\ud83d\udfe2 Connected \u2022 Remote control active";
      statusLabel.setText(label);
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased, so the original throwable is thrown unchanged. The return type only
      // lets callers write "throw rethrow(...)".
      throw (T) thrown;
   }
}

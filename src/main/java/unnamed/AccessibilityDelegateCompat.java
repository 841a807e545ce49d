/*
 * Wraps a platform View.AccessibilityDelegate and forwards most accessibility callbacks to it
 * unchanged, converting between compat and platform node types where they differ. The added logic
 * sits in performAccessibilityAction. It first searches the custom actions stored in a view tag,
 * then falls back to the wrapped delegate. For an unhandled clickable-span action, it looks the
 * span up by id in a second view tag and clicks it only if the span is still present in the view's
 * current text.
 */
package unnamed;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import app.nullport.endpoint.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AccessibilityDelegateCompat {
    /**
     * Shared by every instance made with the no-argument constructor; a plain platform delegate
     * applies the view's default behaviour.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    public final View.AccessibilityDelegate delegate;
    public final DelegateAdapter compatHelper;

    public AccessibilityDelegateCompat() {
        this(DEFAULT_DELEGATE);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate delegate) {
        this.delegate = delegate;
        this.compatHelper = new DelegateAdapter(this);
    }

    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(host, event);
    }
    public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
        AccessibilityNodeProvider provider =
                delegate.getAccessibilityNodeProvider(host);
        // A null provider is returned as null rather than wrapped.
        return provider != null ? new AccessibilityNodeProviderCompat(provider) : null;
    }

    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        this.delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        // unwrap gives the delegate the underlying platform node, so its changes are visible
        // through the compat wrapper.
        this.delegate.onInitializeAccessibilityNodeInfo(host, info.unwrap());
    }

    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        delegate.onPopulateAccessibilityEvent(host, event);
    }

    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Custom actions are kept as a list under a view tag. A missing tag is treated as an empty
        // list, so the scan ends at once with actionHandled false.
        List<ViewActionEntry> listOfDelegates =
                (List) host.getTag(R.id.tag_accessibility_actions);

        if (listOfDelegates == null) {
            listOfDelegates = Collections.emptyList();
        }
        boolean actionHandled;
        int i = 0;
        // Linear scan: the first entry whose id equals action decides the outcome, and later
        // entries with the same id are never reached.
        while (true) {
            if (i >= listOfDelegates.size()) {
                actionHandled = false;
                break;
            }
            ViewActionEntry listItem = listOfDelegates.get(i);
            if (listItem.getId() == action) {
                ViewCommand command = listItem.command;

                if (command != null) {
                    Class<?> commandArg = listItem.argumentClass;
                    if (commandArg != null) {
                        try {
                            commandArg.getDeclaredConstructor().newInstance();
                            // Commands with arguments are not supported; the failure is logged below
                            throw null;
                        } catch (Exception e) {
                            Log.e("A11yActionCompat", "Failed to execute command with argument class ViewCommandArgument: ".concat(commandArg.getName()), e);
                        }
                    }
                    actionHandled = command.perform(host);
                } else {
                    // A matching entry with no command still ends the search as unhandled, which
                    // hands the action to the wrapped delegate.
                    actionHandled = false;
                }
                break;
            }
            i++;
        }
        if (!actionHandled) {
            // The wrapped delegate is asked only when no tagged entry handled the action.
            actionHandled = this.delegate.performAccessibilityAction(host, action, args);
        }
        // Span handling runs only for an unhandled clickable-span action that came with arguments.
        if (actionHandled || action != R.id.accessibility_action_clickable_span || args == null) {
            return actionHandled;
        }
        // -1 is the fallback when the id is absent, and it matches only a span stored under key
        // -1.
        int i2 = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
        // Spans are held by weak references keyed by id, so a collected span gives null and the
        // method returns false.
        SparseArray<WeakReference<ClickableSpan>> sparseArray = (SparseArray) host.getTag(R.id.tag_accessibility_clickable_spans);
        if (sparseArray != null) {
            WeakReference<ClickableSpan> weakReference = sparseArray.get(i2);
            if (weakReference != null) {
                ClickableSpan clickableSpan = weakReference.get();
                if (clickableSpan != null) {
                    // Fresh node info exposes the view's current text. The span is clicked only if
                    // equals matches one of the ClickableSpans still attached to that text;
                    // non-Spanned text leaves spans null and falls through to false.
                    AccessibilityNodeInfo info = host.createAccessibilityNodeInfo();
                    CharSequence text = info.getText();
                    ClickableSpan[] spans = null;
                    if (text instanceof Spanned) {
                        spans = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
                    }
                    for (int i3 = 0; spans != null && i3 < spans.length; i3++) {
                        if (clickableSpan.equals(spans[i3])) {
                            clickableSpan.onClick(host);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void sendAccessibilityEvent(View host, int eventType) {
        delegate.sendAccessibilityEvent(host, eventType);
    }

    public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        delegate.sendAccessibilityEventUnchecked(host, event);
    }
}

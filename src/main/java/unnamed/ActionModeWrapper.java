/*
 * Implements an action mode that owns its own menu and sends title, subtitle, custom view and
 * teardown to the owning DecorActionBar's contextView. The MenuBuilder reports selections and mode
 * changes back through the Callback methods, which pass them to the client's ActionMode.Callback.
 * The mode counts as live only while delegate.actionMode points at this instance. finish and
 * invalidate do nothing once another mode has replaced it.
 */
package unnamed;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public final class ActionModeWrapper extends ActionMode implements MenuBuilder.Callback {
	public final Context context;
	public final MenuBuilder menu;
	public ActionMode.Callback callback;
	public final DecorActionBar delegate;
	public WeakReference customViewRef;

	public ActionModeWrapper(DecorActionBar delegate, Context context, ActionMode.Callback callback) {
		this.delegate = delegate;
		this.context = context;
		this.callback = callback;
		this.menu = new MenuBuilder(context);

		this.menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Registering this wrapper routes menu selections and menu mode changes back to
		// onMenuItemSelected and onMenuModeChange.
		this.menu.setCallback(this);
	}

	@Override
	public final void finish() {
		DecorActionBar delegate = this.delegate;

		// A stale wrapper must not tear down whatever mode the delegate currently shows.
		if (delegate.actionMode != this)
			return;
		else {
			// When destruction is deferred, the mode and callback are parked on the delegate so
			// onDestroyActionMode can run later; otherwise it runs right away.
			if (delegate.deferModeDestroy) {
				delegate.deferredDestroyMode = this;
				delegate.deferredDestroyCallback = this.callback;
			} else
				this.callback.onDestroyActionMode(this);

			// With callback null, onMenuItemSelected returns false and onMenuModeChange does
			// nothing for this finished mode.
			this.callback = null;
			delegate.animateToMode(false);

			ActionBarContextView actionBarContextView = delegate.contextView;

			actionBarContextView.closeMode();

			delegate.overlayLayout.setHideOnContentScrollEnabled(delegate.hideOnContentScroll);
			// Clearing the live mode makes later finish or invalidate calls on this wrapper
			// no-ops.
			delegate.actionMode = null;
			return;
		}
	}

	@Override
	public final View getCustomView() {
		// The view is held weakly, so the mode does not keep it alive; this returns null if no
		// view was set or it was collected.
		WeakReference ref = this.customViewRef;

		return ref != null ? (View) ref.get() : null;
	}

	@Override
	public final MenuBuilder getMenu() {
		return this.menu;
	}

	@Override
	public final MenuInflater getMenuInflater() {
		return new SupportMenuInflater(this.context);
	}

	@Override
	public final CharSequence getSubtitle() {
		return this.delegate.contextView.getSubtitle();
	}

	@Override
	public final CharSequence getTitle() {
		return this.delegate.contextView.getTitle();
	}

	@Override
	public final void invalidate() {
		if (this.delegate.actionMode != this)
			return;
		else {
			MenuBuilder point = this.menu;
			// Item-change dispatch is paused while onPrepareActionMode edits the menu, and the
			// finally block resumes it even if the callback throws.
			point.stopDispatchingItemsChanged();

			try {
				this.callback.onPrepareActionMode(this, point);
				return;
			} finally {
				point.startDispatchingItemsChanged();
			}
		}
	}

	@Override
	public final boolean isTitleOptional() {
		return this.delegate.contextView.isTitleOptional();
	}

	@Override
	public final void setCustomView(View view) {
		this.delegate.contextView.setCustomView(view);
		this.customViewRef = new WeakReference(view);
	}

	@Override
	public final void setSubtitle(int i) {
		// The string comes from the delegate's context resources, not from this wrapper's own
		// context.
		this.setSubtitle(this.delegate.context.getResources().getString(i));
	}

	@Override
	public final void onMenuModeChange(MenuBuilder menu) {
		if (this.callback == null)
			return;
		else {
			// The menu is prepared again first, so the reopened overflow shows current items.
			this.invalidate();
			this.delegate.contextView.showOverflowMenu();

			return;
		}
	}

	@Override
	public final void setSubtitle(CharSequence charSequence) {
		this.delegate.contextView.setSubtitle(charSequence);
	}

	@Override
	public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
		ActionMode.Callback callback = this.callback;

		return callback != null ? callback.onActionItemClicked(this, menuItem) : false;
	}

	@Override
	public final void setTitle(int i) {
		this.setTitle(this.delegate.context.getResources().getString(i));
	}

	@Override
	public final void setTitle(CharSequence charSequence) {
		this.delegate.contextView.setTitle(charSequence);
	}

	@Override
	public final void setTitleOptionalHint(boolean b) {
		// The base class keeps the hint as well, while the context view uses it for display.
		super.setTitleOptionalHint(b);
		this.delegate.contextView.setTitleOptional(b);
	}
}

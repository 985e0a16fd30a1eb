package com.sollemex.routeshoot.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollemex.routeshoot.R;

/**
 * Custom preference class used to indicate user configuration required
 * 
 */
public class ValidationPreference extends Preference {

	/**
	 * UNASSIGNED is the initial state and also the fallback icon for any unmatched value.
	 */
	public static enum State {
		UNASSIGNED,
		DIRTY,
		OK,
		INVALID
	};
	
	private State mState = State.UNASSIGNED;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 * @param attrs
	 *            The attributes.
	 */
	public ValidationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 * @param attrs
	 *            The attributes.
	 * @param defStyle
	 *            The default style.
	 */
	public ValidationPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Bind the view and update it.
	 * 
	 * @param view
	 *            The view.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		update(view);
	}

	/**
	 * Returns null if inflation fails because the exception is swallowed; onBindView would then
	 * fail on a null view.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = null;

		try {
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The layout root must be a RelativeLayout or the cast throws, and that is also
			// swallowed.
			view = (RelativeLayout) layoutInflater.inflate(R.layout.validation_preference,
					parent, false);
		} catch (Exception exception) {
			
		}

		return view;
	}

	/**
	 * notifyChanged makes the preference rebind, which calls update with the new state.
	 */
	public void setState(State state){
		mState = state;
		notifyChanged();
	}
	
	private void update(View view) {
		
		// The layout must hold this image id, otherwise image is null and setImageResource throws.
		ImageView image = (ImageView)view.findViewById(R.id.imageViewIconDistance);
		switch(mState){
			case DIRTY:
				image.setImageResource(R.drawable.validation_state_dirty);
				break;
			case INVALID:
				image.setImageResource(R.drawable.validation_state_error);
				break;
			case OK:
				image.setImageResource(R.drawable.validation_state_ok);
				break;
			case UNASSIGNED:
			default:
				image.setImageResource(R.drawable.validation_state_unassigned);
				break;
		}
		
	}
}

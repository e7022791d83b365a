/*
 * Public landing screen with a looping background video, an endlessly swiping pager of title and
 * text slides, and buttons for login, sign-up and browsing public jobs. The pager looks endless
 * because it reports a huge page count and maps each position onto the slide arrays with a modulo,
 * while a radio group mirrors the current slide. Two CountDownTimers drive auto-scrolling: one
 * advances a page every three seconds, and a touch stops it and starts a six-second timer that
 * brings it back. The MediaPlayer is created when the video surface becomes available and released
 * when that surface is destroyed or the fragment is.
 */
package com.caldatro.app.public_screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

public class LandingFragment extends BasePublicFragment {

	private Button logButton;
	private PublicActivity activity;
	private ViewPager pager;
	/**
	 * Advances one page after 3 s and then restarts itself. It is cancelled by a touch on the
	 * pager and by onPause.
	 */
	private CountDownTimer autoScrollTimer;
	/**
	 * Started by each touch on the pager. When its 6 s run out, it starts the auto-scroll timer
	 * again.
	 */
	private CountDownTimer resumeTimer;
	private RadioGroup radioGroup;
	private MediaPlayer mediaPlayer;
	/**
	 * Wraps the TextureView's SurfaceTexture and is released together with the player when that
	 * texture is destroyed.
	 */
	private Surface videoSurface;

	public static LandingFragment newInstance() {
		return new LandingFragment();
	}

	@Override
	protected void onBackPressed() {
		// Leaving from the landing screen clears the app's API client when one is set, then closes
		// the whole activity.
		if ( getApp() != null && getApp().getClient() != null ) {
			getApp().setClient( (WorkerApi)null );
		}
		activity.finish();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		activity = (PublicActivity)getActivity();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View layout = inflater.inflate( R.layout.fragment_public_landing, container, false );
		TextureView backgroundVideo = layout.findViewById( R.id.loginDefaultVideoView );
		logButton = layout.findViewById( R.id.loginDefaultLogButton );
		Button signUpButton = layout.findViewById( R.id.loginDefaultSignUpButton );
		TextView linkTextView = layout.findViewById( R.id.loginDefaultFooter );
		pager = layout.findViewById( R.id.loginDefaultViewPager );
		radioGroup = layout.findViewById( R.id.loginDefaultRadioGroup );
		pager.setAdapter( new LandingPagerAdapter( activity ) );
		pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			// Holds four ids, so the slide title array must have at most four entries, or the
			// index computed below runs past the end.
			final int[] radioButtonIds = {
				R.id.loginDefaultRadioButtonFirst,
				R.id.loginDefaultRadioButtonSecond,
				R.id.loginDefaultRadioButtonThird,
				R.id.loginDefaultRadioButtonFourth
			};

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
				// not used
			}

			@Override
			public void onPageSelected( int position ) {
				// Maps the endless page position back onto a slide index, the same way
				// instantiateItem picks the slide's text.
				radioGroup.check( radioButtonIds[ position % getResources().getStringArray( R.array.landingScreenTitles ).length ] );
			}

			@Override
			public void onPageScrollStateChanged( int state ) {
				// not used
			}
		} );
		// Starts near the middle so the user can swipe either way for a very long time. With four
		// titles, the count is 2147483644 and half of it is 1073741822. Rounding down to a
		// multiple of four gives 1073741820, whose slide index is 0 and matches the first radio
		// button checked below.
		int firstItem = ( Integer.MAX_VALUE - ( Integer.MAX_VALUE % getResources().getStringArray( R.array.landingScreenTitles ).length ) ) / 2;
		pager.setCurrentItem( firstItem - ( firstItem % getResources().getStringArray( R.array.landingScreenTitles).length ) );
		pager.setOnTouchListener(( view, motionEvent ) -> {
			// Any touch, even a plain tap, pauses auto-scroll. Returning false lets the pager
			// still handle the gesture itself.
			autoScrollTimer.cancel();
			resumeTimer.start();
			return false;
		} );
		radioGroup.check( R.id.loginDefaultRadioButtonFirst );
		backgroundVideo.setSurfaceTextureListener( new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height ) {
				try {
					// Drops any player left over from an earlier surface before creating a new
					// one.
					releaseVideo();
					mediaPlayer = MediaPlayer.create( activity, R.raw.landing_video );
					videoSurface = new Surface( surface );
					mediaPlayer.setSurface( videoSurface );
					mediaPlayer.setLooping( true );
					// Playback starts only once the player reports that it is prepared.
					mediaPlayer.setOnPreparedListener( MediaPlayer::start );
				} catch ( Exception e ) {
					Log.e( ErrorReporter.getStepTag(), "Error! Video can't be played", e );
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height ) {}

			@Override
			public boolean onSurfaceTextureDestroyed( SurfaceTexture surface ) {
				releaseVideo();
				if ( videoSurface != null ) {
					videoSurface.release();
					videoSurface = null;
				}
				// Returning true tells the TextureView that it should release the SurfaceTexture
				// itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated( SurfaceTexture surface ) {}
		} );
		logButton.setOnClickListener(( view ) -> {
			PublicLoginFragment nextScreen = new PublicLoginFragment();
			Bundle args = new Bundle();
			// Passes this fragment's tag to the login screen as its parent tag.
			args.putString( "E_PARENT_TAG", getTag() );
			nextScreen.setArguments( args );
			replaceFragment( nextScreen, "PUBLIC_LOGIN" );
		} );
		signUpButton.setOnClickListener(( view ) -> {
			Intent intent = new Intent( getContext(), TermsAndConditionsActivity.class );
			intent.putExtra( "hideBottomButtons", false );
			startActivity( intent );
		} );
		linkTextView.setOnClickListener(( view ) -> {
			activity.openScreen( ScreenId.PUBLIC_JOBS );
		} );
		autoScrollTimer = new CountDownTimer( 3000, 1000 ) {
			@Override
			public void onTick( long millisUntilFinished ) {
				// Not used
			}

			@Override
			public void onFinish() {
				// The timer can fire after the fragment is detached; in that case it neither pages
				// nor reschedules itself.
				if( isAdded() ) {
					pager.setCurrentItem( pager.getCurrentItem() + 1 );
					restartAutoScroll();
				}
			}
		};
		resumeTimer = new CountDownTimer( 6000, 1000 ) {
			@Override
			public void onTick( long millisUntilFinished ) {
				// Not used
			}

			@Override
			public void onFinish() {
				autoScrollTimer.start();
			}
		};
		return layout;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// When the activity comes back from the terms screen, this screen skips straight to the
		// first sign-up screen.
		if ( activity.isFromTermsAndConditions() ) {
			PublicSignUpFragment nextScreen = new PublicSignUpFragment();
			Bundle args = new Bundle();
			args.putString( "E_PARENT_TAG", getTag() );
			nextScreen.setArguments( args );
			replaceFragment( nextScreen, "PUBLIC_SIGN_UP_1" );
		}
	}

	@Override
	public void onPause() {
		Log.d( ErrorReporter.getStepTag(), "onPause!" );
		autoScrollTimer.cancel();
		resumeTimer.cancel();
		Log.d( ErrorReporter.getStepTag(), "Swipe and attending are cancelled" );
		super.onPause();
	}

	@Override
	public void onResume() {
		// onPause cancels this timer, so each resume starts a fresh 3 s count before the next
		// page.
		autoScrollTimer.start();
		super.onResume();
		if ( getArguments() != null && getArguments().getBoolean( "E_LOG_IN", false ) ) {
			// Clearing the arguments means the automatic login click happens only on the first
			// resume that sees the flag.
			getArguments().clear();
			logButton.callOnClick();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the player even when the surface was never destroyed before the fragment was.
		releaseVideo();
		super.onDestroy();
	}

	private void releaseVideo() {
		if ( mediaPlayer != null ) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void restartAutoScroll() {
		autoScrollTimer.cancel();
		autoScrollTimer.start();
	}

	private class LandingPagerAdapter extends PagerAdapter {
		private Context context;

		LandingPagerAdapter( Context context ) {
			this.context = context;
		}

		@Override
		public void destroyItem( @NonNull ViewGroup container, int position, @NonNull Object object ) {
			container.removeView( (View)object );
		}

		@Override
		public int getCount() {
			// The largest multiple of the slide count that is not above Integer.MAX_VALUE, so
			// positions 0 to count-1 cycle through every slide the same number of times.
			return Integer.MAX_VALUE - ( Integer.MAX_VALUE % getResources().getStringArray( R.array.landingScreenTitles ).length );
		}

		@NonNull
		@Override
		public Object instantiateItem( @NonNull ViewGroup container, int position ) {
			// The modulo turns the huge position into an index from 0 to n-1 for both arrays. The
			// texts array must therefore be at least as long as the titles array.
			int adjustedPagerIndex = position % getResources().getStringArray( R.array.landingScreenTitles ).length;
			ViewGroup wrapper = (ViewGroup)LayoutInflater.from( context ).inflate( R.layout.login_default_pager, container, false );
			TextView title = wrapper.findViewById( R.id.loginDefaultPagerTitle );
			TextView text = wrapper.findViewById( R.id.loginDefaultPagerText );
			title.setText( getResources().getStringArray( R.array.landingScreenTitles )[ adjustedPagerIndex ] );
			text.setText( getResources().getStringArray( R.array.landingScreenTexts )[ adjustedPagerIndex ] );
			container.addView( wrapper );
			return wrapper;
		}

		@Override
		public boolean isViewFromObject( @NonNull View view, @NonNull Object object ) {
			// instantiateItem returns the inflated view itself as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public CharSequence getPageTitle( int position ) {
			return "";
		}
	}

}

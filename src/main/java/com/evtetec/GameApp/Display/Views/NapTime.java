package com.evtetec.GameApp.Display.Views;

import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paces the frame loop to about 30 fps by sleeping off the time left in each frame, based on a
 * smoothed frame time.
 */
public class NapTime
 {
	
	private final static boolean ENABLE_SMOOTHING		= true;
	private final static boolean ENABLE_NAPTIME			= true;
	private final static float SPEED_LIMIT_15FPS_DT		= 1f / 15f;		// 15 FPS
	private final static float SPEED_LIMIT_30FPS_DT		= 1f / 30f; 	// 30 FPS
	private final static float SPEED_LIMIT_60FPS_DT		= 1f / 60f;		// 60 FPS
	
	private final static float SMOOTHING_PERIOD			= 10f;						// each past frame should have 1/period weight in the smoothing
	private final static float SMOOTHING_FACTOR			= 1f / SMOOTHING_PERIOD;	// each past frame should have 1/period weight in the smoothing
	private final static long OBNOXIOUS_MILLIS			= 45;						// an inter-frame difference that's huge enough to be annoying
	/**
	 * (long)(33.33) truncates to 33 ms.
	 */
	private final static long TARGET_TIMESTEP_MS		= (long)(SPEED_LIMIT_30FPS_DT * 1000f);
	private final static long NAPTIME_SLEEP_THRESHOLD	= 2;						// a sleep that would be smaller than this is just not worth it
	
	private boolean needInit						= true;
	private long tymPrevUpdate						= 0;
	private long avgDeltaFromMovingAverage			= TARGET_TIMESTEP_MS;
	private float movingAverageMillis				= TARGET_TIMESTEP_MS;
	private float smoothedAverageMillis				= TARGET_TIMESTEP_MS;
	
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	/**
	 * Moving average over roughly SMOOTHING_PERIOD frames, then smoothed once more.
	 */
	private void CalcMovingAverage(long lastTimestep)
	 {
	    // Each frame gets 1/10 weight. With an average of 33 and a 45 ms frame: (33*9+45)/10 =
	    // 34.2. The second stage then moves 33 toward that by 0.1, giving 33.12, stored as 33.
	    float total = movingAverageMillis * (SMOOTHING_PERIOD-1f) + (float)lastTimestep;
	    movingAverageMillis = total / SMOOTHING_PERIOD;
	    
	    // Second-stage smoothing of the moving average
	    float alpha = SMOOTHING_FACTOR;
	    smoothedAverageMillis += alpha * (movingAverageMillis - smoothedAverageMillis);
	    avgDeltaFromMovingAverage = (long)smoothedAverageMillis;
	 }
	
	
	private void Init()
	 {
		tymPrevUpdate	= SystemClock.uptimeMillis();
		avgDeltaFromMovingAverage		= TARGET_TIMESTEP_MS;
		movingAverageMillis				= TARGET_TIMESTEP_MS;
		smoothedAverageMillis			= TARGET_TIMESTEP_MS;
	 }
	
	
	public void Reset()
	 {
		needInit = true;
	 }
	
	
	public void Update()
	 {
		// The first call after Reset only stamps the clock, since there is no previous time to
		// measure from, and never sleeps.
		if(needInit == true)
		 {
			 needInit = false;
			 Init();
		 }
		else
		 {
			// calculate timestep
			long tymNow		= SystemClock.uptimeMillis();
			// Prevent timestep spikes from hosing the moving average
			long tymDeltaMs	= tymNow - tymPrevUpdate;
			// Capping at 45 ms means one stall can raise the moving average by at most (45-33)/10
			// = 1.2 ms.
			tymDeltaMs		= Math.min(tymDeltaMs, OBNOXIOUS_MILLIS); 
			
			if(log.isTraceEnabled() == true)
				log.trace("Actual MS/timestep: "+tymDeltaMs);
			CalcMovingAverage(tymDeltaMs);
			// Stamped before the nap, so the next delta includes the sleep and the average tracks
			// the whole frame period.
			tymPrevUpdate = tymNow;
			
			
			
			// Naps only when frames come in at or under 33 ms. For example, an average of 20
			// sleeps 13 ms, and a gap below 2 ms is skipped.
			if((ENABLE_NAPTIME) && (avgDeltaFromMovingAverage <= TARGET_TIMESTEP_MS))
			 {
				long napTimeMs = (ENABLE_SMOOTHING ? TARGET_TIMESTEP_MS : TARGET_TIMESTEP_MS);
				napTimeMs = napTimeMs - avgDeltaFromMovingAverage;
				
				if(log.isTraceEnabled() == true)
					log.trace(
						 "MovingAverage MS/timestep: "+avgDeltaFromMovingAverage+
						"\nMovingAverage NapTime: "+napTimeMs);
				
				// this would not be a prudent time for a nap, we were just here...
				if(napTimeMs >= NAPTIME_SLEEP_THRESHOLD)
				 {
					try
					 { Thread.sleep(napTimeMs); }
					catch(InterruptedException e)
					 { }
				 }
			 }
		 }
	 }
 }

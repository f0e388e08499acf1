/*
 * Drives the camera flash as a torch. CameraOpen must run first to claim the camera and start its
 * preview. turnOn and turnOff then switch the flash mode and record the result in m_isOn, and
 * CameraRelease stops and frees the camera and resets that flag.
 */
package com.melrarex.led;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;

public class CloudLed {
	  Camera m_Camera;
	  boolean m_isOn=false;
	  public boolean  getIsOn(){
		return m_isOn;  
	  }
	  public boolean isOpen(){
		  return m_Camera != null;
	  }
	  public void CameraOpen()throws RuntimeException{
		  Log.d("LEDActivity_"," cloud led camera open !!");
		  m_Camera = Camera.open();
		  m_Camera.startPreview();
	  }	
	  
	  public void CameraRelease(){
		  Log.d("LEDActivity_"," cloud led CameraRelease !!");
		  if (m_Camera != null) {
			  m_Camera.stopPreview();
			  m_Camera.release();
			  m_Camera =null;
			  m_isOn = false;
		  }
	  }
	
	  public void turnOn() {
		  // Skips the call when the flash is already on or there is no camera. Any failure is
		  // swallowed with m_isOn still false, so a later call tries again.
		  if (!m_isOn && m_Camera != null){
				try {
					Parameters parameters = m_Camera.getParameters();
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					m_Camera.setParameters(parameters);
					m_isOn = true;
				} catch (Exception e) {
				}
		  }
	  }


	   public void turnOff() {
		  if (m_isOn && m_Camera != null) {
			  try {
				  Parameters parameters = m_Camera.getParameters();
				  parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				  m_Camera.setParameters(parameters);
				  m_isOn = false;
			  } catch (Exception e) {
			 }
		  }
	  }
	
}

/*
 * Fetches one device location and reports it to the native engine. getLocation runs onStart on the
 * UI thread, which asks the best fine-accuracy, low-power provider for its last known fix. If a
 * fix exists it is sent at once; otherwise live updates are requested and a background thread
 * polls the last known fix up to four times. noticeUIToNewLocation stops the updates and sends
 * "latitude,longitude" as event 1002 through TPHelper, and init must run first because onStart
 * uses the stored activity.
 */
package com.game;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class TPLocationMgr
{
    // ==========================================
    // Constants
    // ==========================================
    private static final String TAG = "LocationService API";
    /**
     * This singleton is created eagerly, and getInstance and getLocation both use it.
     */
    private static TPLocationMgr instance = new TPLocationMgr();

    // ==========================================
    // Fields
    // ==========================================
    private LocationManager m_locationManager;
    private Activity m_mainActivity;
    /**
     * The listener only logs, and the fix itself is read by polling getLastKnownLocation.
     * Registering the listener makes the provider deliver fixes, which then appear in
     * getLastKnownLocation.
     */
    protected final LocationListener m_listener = new LocationListener()                        // 基于系统的LocationListener接口，自定义listener
            {
                public void onLocationChanged(Location location)
                {
                    Log.d(TAG, "Location changed to: " + getLocationInfo(location));
                }

                public void onProviderDisabled(String provider)
                {
                    Log.d(TAG, provider + " disabled.");
                }

                public void onProviderEnabled(String provider)
                {
                    Log.d(TAG, provider + " enabled.");
                }

                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                    Log.d(TAG, provider + " status changed.");
                }
            };

    private TPLocationMgr()
    {
    }

    public static TPLocationMgr getInstance()
    {
        return instance;
    }

    // ==========================================
    // Init
    // ==========================================
    private String getLocationInfo(Location location)
    {
        // This produces text such as "Longitude:121.5, Latitude:31.2, Altitude:4.0"; altitude and
        // bearing appear only when the fix has them.
        String locationInfo = "Longitude:" + location.getLongitude();
        locationInfo += ", Latitude:" + location.getLatitude();
        if (location.hasAltitude())
        {
            locationInfo += ", Altitude:" + location.getAltitude();
        }
        if (location.hasBearing())
        {
            locationInfo += ", Bearing:" + location.getBearing();
        }
        return locationInfo;
    }

    public void init(Activity _activity)
    {
        m_mainActivity = _activity;
    }

    public void onStart()
    {
        // This runs on the UI thread because requestLocationUpdates without a Looper delivers
        // callbacks to the calling thread's Looper, which the main thread has.
        m_mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {

                    // The manager is created lazily on the first start; onStop depends on it, so
                    // onStop must not run before onStart.
                    if (m_locationManager == null)
                        m_locationManager = (LocationManager) m_mainActivity.getSystemService(Context.LOCATION_SERVICE);   // 获取本地GPS服务，使用前必须得到GPS使用权限
                    Criteria mCriteria = new Criteria();
                    mCriteria.setAccuracy(Criteria.ACCURACY_FINE);  ///获取详细位置信息
                    mCriteria.setPowerRequirement(Criteria.POWER_LOW);
                    mCriteria.setAltitudeRequired(false);  //是否需要海拔信息
                    mCriteria.setSpeedRequired(false);     //速度信息
                    mCriteria.setCostAllowed(false);
                    // Because enabledOnly is false, a disabled provider can be picked, and its
                    // last known fix may then be stale or null.
                    final String provider = m_locationManager.getBestProvider(mCriteria, false);
                    Log.d(TAG, "CurrentProvider: " + provider);
                    Location location = m_locationManager.getLastKnownLocation(provider);        // 从GPS获取最近的定位信息
                    if (location != null)
                    {
                        Log.d(TAG, "LastKnownLocation: count=" + 0 + " info=" + getLocationInfo(location));
                        // A cached fix is reported at once, without requesting updates.
                        noticeUIToNewLocation(location);
                    }
                    else
                    {
                        Log.d(TAG, "Last Location Unkown! count=" + 0);
                        // Zero time and zero distance ask for every fix the provider produces, and
                        // the listener stays registered until onStop.
                        m_locationManager.requestLocationUpdates(provider, 0, 0, m_listener);   // 设置规定的位置信息更新时间、更新距离
                        // Polling runs on its own thread so that the 5 s sleeps never block the UI
                        // thread.
                        new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    // At most four checks (i = 0..3), 5 s apart, with no sleep
                                    // after the last, so it gives up after about 15 s and stops the
                                    // updates. The first fix found ends the loop.
                                    for (int i = 0; i <= 3; i++)
                                    {
                                        Location location = m_locationManager.getLastKnownLocation(provider);        // 从GPS获取最近的定位信息
                                        if (location != null)
                                        {
                                            Log.d(TAG, "LastKnownLocation: count=" + i + "  info=" + getLocationInfo(location));
                                            noticeUIToNewLocation(location);
                                            break;
                                        }
                                        else
                                        {
                                            Log.d(TAG, "Last Location Unkown! count=" + i);
                                            if (i >= 3)
                                            {
                                                // After the last empty check the updates are
                                                // removed, and nothing is sent to the native engine.
                                                onStop();
                                                break;
                                            }

                                            try
                                            {
                                                Thread.sleep(5000);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                Log.e("Location", e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }).start();
                        return;
                    }
                }
            });
    }

    public void onStop()
    {
        // This throws if it is called before onStart has created the manager.
        m_locationManager.removeUpdates(m_listener);    // 取消监听
        Log.d(TAG, "LocationListener: " + m_listener + " removed.");
    }

    public static void getLocation()
    {
        // Static entry point for callers without the instance. Each call starts a new lookup and,
        // when no fix is cached, a new polling thread.
        instance.onStart();
    }

    private void noticeUIToNewLocation(Location location)
    {
        if (location != null)
        {
            Log.d(TAG, "LastKnownLocation: " + getLocationInfo(location));
            // Because the listener only logs, this is the only place a location leaves the class.
            // For example, latitude 31.2 and longitude 121.5 are sent as "31.2,121.5" under event
            // 1002.
            onStop();
            TPHelper.java2cpp(1002, location.getLatitude() + "," + location.getLongitude());
        }
        else
        {
            Log.d(TAG, "Last Location Unkown!");
        }
    }
}

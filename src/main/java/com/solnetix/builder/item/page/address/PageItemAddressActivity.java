/*
 * Lets the user pick a location on a full-screen map and returns it to the caller as latitude,
 * longitude and zoom extras. onCreate seeds three fields from the item passed in the intent and
 * requests the map. onMapReady stores the map and wires taps, point-of-interest taps and marker
 * drags to overwrite those same fields. updateMarker, moveCameraToPosition and moveToLastLocation
 * need the stored map, and in this class each is called only from onMapReady or a listener it
 * sets. Tapping the toolbar navigation icon finishes through returnResult, which refuses to leave
 * until a point other than 0,0 is chosen.
 */
package com.solnetix.builder.item.page.address;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.wb.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

public class PageItemAddressActivity extends AppCompatActivity implements OnMapReadyCallback {

    private double latitude;
    private double longitude;
    /**
     * Only the starting camera zoom; the zoom handed back is read from the camera once the map
     * exists.
     */
    private float zoom;

    private GoogleMap map;
    protected ProgressBar progressBar;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Saved for the menu, permission and camera code that runs after this callback.
        this.map = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Draws the marker for a location loaded from the intent, or does nothing if none was
        // stored.
        updateMarker();

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                updateMarker();
            }
        });

        googleMap.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {
            @Override
            public void onPoiClick(PointOfInterest selected) {
                latitude = selected.latLng.latitude;
                longitude = selected.latLng.longitude;
                updateMarker();
            }
        });

        // Only the end of a drag is recorded, with no redraw, since the marker already sits at its
        // new position.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Marker marker) {
                LatLng latLng = marker.getPosition();
                latitude = latLng.latitude;
                longitude = latLng.longitude;
            }
            @Override
            public void onMarkerDragStart(Marker marker) {

            }
            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });

        // The my-location layer is turned on at once if either fine or coarse permission is held;
        // otherwise only fine location is requested, with code 38, which
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(PageItemAddressActivity.this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(PageItemAddressActivity.this, ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    PageItemAddressActivity.this,
                    new String[]{ACCESS_FINE_LOCATION},
                    38);
        } else {
            googleMap.setMyLocationEnabled(true);
        }

        // Runs after the marker is drawn, moving to the stored point or, when there is none, to
        // the device's last known location.
        moveCameraToPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_address);
        boolean initialized = false;

        PageEntry entry = getIntent().getParcelableExtra("EXTRA_PAGE_ITEM");
        if (entry != null) {
            latitude = entry.getDataJson().optDouble("latitude", 0);
            longitude = entry.getDataJson().optDouble("longitude", 0);
            // optLong truncates a fractional stored zoom, for example 15.6 to 15.
            zoom = entry.getDataJson().optLong("zoom", 14);
            initialized = true;
        }

        // Without an item every field starts at its no-location default: 0,0 and zoom 14.
        if (!initialized) {
            latitude = 0;
            longitude = 0;
            zoom = 14;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_item);

        // The navigation icon is the exit that delivers a result; returnResult keeps the screen
        // open while no point is chosen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        TextView titleView = (TextView) toolbar.findViewById(R.id.txtTitle);
        titleView.setText(R.string.choose_location);

        toolbar.inflateMenu(R.menu.menu_map);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_satellite) {
                    // The toggle is ignored until the map is ready, so the checked state stays in
                    // step with the map type.
                    if (map == null) return true;
                    // A checked item means hybrid is showing, so clicking it switches back to
                    // normal and unchecks it, and the reverse.
                    map.setMapType(item.isChecked() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
                    item.setChecked(!item.isChecked());
                    return true;
                }
                return false;
            }
        });

        progressBar = findViewById(R.id.progressBar);
        showProgress(false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Triggers onMapReady on this activity once the map is loaded.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, or a denied first permission ends
        // here without enabling anything.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) return;

        switch (requestCode) {
            case 38: {

                if (ContextCompat.checkSelfPermission(PageItemAddressActivity.this, ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(PageItemAddressActivity.this, ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // map is set here because the request is only made from onMapReady after map has
                // been stored.
                map.setMyLocationEnabled(true);

                break;
            }
        }
    }

    public void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void moveCameraToPosition() {
        // 0,0 means no location has been picked yet
        if (latitude == 0 && longitude == 0) {
            moveToLastLocation();
        } else {
            LatLng latLng = new LatLng(latitude, longitude);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            map.moveCamera(cameraUpdate);
        }
    }

    public void moveToLastLocation() {
        // Only fine permission is checked here, so with coarse access alone the camera stays where
        // it is.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = null;
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // getBestProvider with true returns only an enabled provider, or null when none is
                // enabled, in which case the camera is not moved.
                locationProvider = locationManager.getBestProvider(criteria, true);
            }
            if (locationProvider != null) {
                // The last known location can be null, for example before any fix, which also
                // leaves the camera unchanged.
                Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                if (lastKnownLocation != null) {
                    LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
                    map.moveCamera(cameraUpdate);
                }
            }
        }
    }

    public void updateMarker() {
        // With nothing picked there is nothing to draw, and the map is left uncleared.
        if (latitude == 0 && longitude == 0) return;
        // Clearing first keeps a single marker on the map.
        map.clear();
        MarkerOptions markerOptions = new MarkerOptions();
        // Draggable so the user can adjust the pick; the drag listener set in onMapReady records
        // where it lands.
        markerOptions.draggable(true);
        markerOptions.position(new LatLng(latitude, longitude));
        map.addMarker(markerOptions);
    }

    public void returnResult() {
        if (latitude == 0 && longitude == 0) {
            Toast.makeText(this, R.string.mark_location, Toast.LENGTH_SHORT).show();
            return;
        }

        // The zoom returned is whatever the user last zoomed the camera to, falling back to the
        // starting zoom before the map is ready.
        float finalZoom = map != null ? map.getCameraPosition().zoom : zoom;

        Intent resultData = new Intent();
        resultData.putExtra("latitude", latitude);
        resultData.putExtra("longitude", longitude);
        resultData.putExtra("zoom", finalZoom);

        setResult(RESULT_OK, resultData);
        finish();
    }
}

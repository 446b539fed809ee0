/*
 * Shows one address entry of a page list as a small map with a marker, plus edit, options and drag
 * controls when the page is editable. The constructor inflates the row layout once into a holder.
 * onBind reads latitude, longitude and zoom from the item's data JSON, creates or reuses a
 * lite-mode MapView inside the holder's map container, and then calls bindActions. bindActions
 * either clears every control for read-only display or wires edit, delete-with-confirmation and
 * long-press dragging to the inherited listener.
 */
package com.solnetix.builder.item.page.address;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.solnetix.builder.page.PageDragListener;
import com.solnetix.builder.page.PageItemController;
import com.solnetix.builder.page.PageList;
import com.solnetix.wb.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddressPageItem extends PageItemController {

    private final AddressItemHolder holder;

    public AddressPageItem(Context context, PageList pageList, PageItemController.PageItemListener listener) {
        super(pageList, listener);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.fragment_page_list_item_address, pageList, false);
        holder = new AddressItemHolder(view);
    }

    @Override
    public void onBind(final Context context, boolean editable) {
        // Missing coordinates default to 0, so an item with no saved location falls into the
        // no-map case below.
        final double latitude = item.getDataJson().optDouble("latitude", 0);
        final double longitude = item.getDataJson().optDouble("longitude", 0);
        // optLong truncates a fractional stored zoom, so 15.6 becomes 15 before the float cast; 14
        // is used when no zoom is stored.
        final float zoom = item.getDataJson().optLong("zoom", 14);

        boolean showMap = true;

        // Only the exact pair 0,0 hides the map; a point on the equator or on the prime meridian
        // alone is still shown.
        if (latitude == 0 && longitude == 0) {
            showMap = false;
        }

        // Looking the MapView up by id lets a repeated bind reuse the view created earlier instead
        // of adding a second map to the container.
        MapView mapView = (MapView) holder.mapContainer.findViewById(R.id.mapViewItem);

        if (showMap) {
            final LatLng latLng = new LatLng(latitude, longitude);
            if (mapView == null) {
                GoogleMapOptions options = new GoogleMapOptions();
                // Lite mode renders the map as a bitmap rather than a fully interactive map.
                options.liteMode(true);
                mapView = new MapView(context, options);
                mapView.setId(R.id.mapViewItem);
                // The map is 80 percent of the screen width tall, for example 864 pixels on a 1080
                // pixel wide screen.
                int pxHeight = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
                holder.mapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, pxHeight);
                // MapView needs its lifecycle calls forwarded by hand; onCreate with no saved
                // state and onResume are called once, right after the view is added.
                mapView.onCreate(null);
                mapView.onResume();
            } else {
                mapView.setVisibility(View.VISIBLE);
            }

            // The callback may run after onBind returns, so it uses the final latLng and zoom
            // captured from this bind.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Clearing first keeps a reused map from collecting one marker per bind.
                    googleMap.clear();
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    googleMap.addMarker(markerOptions).showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                }
            });
        } else {
            // A reused map is only hidden, not removed, so a later bind with a location can show
            // it again.
            if (mapView != null) mapView.setVisibility(View.GONE);
        }
        bindActions(editable);
    }

    /**
     * Runs at the end of every bind; in read-only mode it hides both buttons and removes every
     * click and long-press listener an earlier editable bind may have set on the same holder.
     */
    private void bindActions(boolean editable) {
        final MapView mapView = (MapView) holder.mapContainer.findViewById(R.id.mapViewItem);
        if (!editable) {
            holder.editButton.setVisibility(View.GONE);
            holder.editButton.setOnClickListener(null);
            holder.optionsButton.setVisibility(View.GONE);
            holder.optionsButton.setOnClickListener(null);
            if (mapView != null) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapLongClickListener(null);
                    }
                });
            }
            holder.container.setOnLongClickListener(null);
            return;
        }

        // Without a listener nothing can handle edits or deletes, so the controls are left as they
        // are.
        if (getListener() == null) return;

        //bind click
        holder.editButton.setVisibility(View.VISIBLE);
        // Each handler calls getListener() when clicked, not when bound, so it reaches whatever
        // listener is set at that moment.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().isItemAllowed(pageList, item, null);
            }
        });

        holder.optionsButton.setVisibility(View.VISIBLE);
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = view.getContext();

                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.inflate(R.menu.menu_address_options);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Only the delete entry is handled; returning false for any other id
                        // leaves that menu item to default handling.
                        if (menuItem.getItemId() == R.id.action_delete) {
                            // Deletion waits for the positive button; the negative button and a
                            // dismissed dialog leave the item in place.
                            AlertDialog alert = new AlertDialog.Builder(context).create();
                            alert.setTitle(R.string.delete_item);
                            final Resources res = context.getResources();
                            alert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, res.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getListener().onItemRemoved(pageList, item);
                                        }
                                    });
                            alert.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // nothing to do
                                        }
                                    });
                            alert.show();
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // A long press on the map starts the same drag as a long press on the row, passing the row
        // container rather than the map as the dragged view.
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick (LatLng latLng){
                            PageDragListener.startItemDragDefaultColor(holder.container, item.type);
                        }
                    });
                }
            });
        }
        // Returning true marks the long press as consumed, so no click follows it.
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PageDragListener.startItemDragDefaultColor(view, item.type);
                return true;
            }
        });
    }

    @Override
    public View getItemView() {
        return holder.itemView;
    }


    /**
     * Holds the row's views; both buttons start hidden and stay so unless bindActions shows them
     * in editable mode with a listener.
     */
    private class AddressItemHolder extends ItemViewHolder {

        final ImageView editButton;
        final ImageView optionsButton;
        final LinearLayout container;
        final FrameLayout mapContainer;

        AddressItemHolder(View view) {
            super(view);

            editButton = (ImageView) view.findViewById(R.id.btnItemEdit);
            editButton.setVisibility(View.GONE);
            optionsButton = (ImageView) view.findViewById(R.id.btnOptions);
            optionsButton.setVisibility(View.GONE);
            container = (LinearLayout) view.findViewById(R.id.container);
            mapContainer = (FrameLayout) view.findViewById(R.id.container_map);
        }
    }
}

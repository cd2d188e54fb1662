/*
 * Shows a two-column grid of movie cards and a horizontal two-row strip of fixed category tiles.
 * The grid first shows a JSON list cached under "filme" in the "cached" preferences. Tapping a
 * tile, or scrolling near the grid's bottom, sends a GET to the base address stored under "serv"
 * in the "server" preferences. Each reply replaces the grid's adapter with the parsed list, and a
 * timer reveals the grid one second later. The fields url, url2, limite and verificar are shared
 * by the scroll listener, the tile clicks and the response listener, and verificar allows only one
 * paging request in flight at a time. A failed request is sent again at most twice in a row.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CanaisFragmentActivity extends Fragment {
	
	/**
	 * One timer serves the whole fragment; each successful reply schedules a new one-shot task on
	 * it.
	 */
	private Timer _timer = new Timer();
	
	private NestedScrollView scroll_explorar;
	private LinearLayout linear10;
	private LinearLayout linear2;
	private LinearLayout linear11;
	private RecyclerView recyclerview1;
	private LinearLayout linear16;
	private RecyclerView recyclerview2;
	private ProgressBar progressbar1;
	private TextView textview3;
	private TextView textview2;
	private ImageView imageview1;
	private ImageView imageview10;
	private TextView textview11;
	private ImageView imageview11;
	private TextView text_categoria;
	
	private SharedPreferences cached;
	private RequestNetwork list_categoria;
	private RequestNetwork.RequestListener _list_categoria_request_listener;
	private SharedPreferences server;
	private TimerTask tim;
	
	/**
	 * limite is the item count sent to the server, verificar tells whether another page may be
	 * requested, url is the address prefix that limite is appended to, and url2 is the last full
	 * address, reused when a request fails.
	 */
	private String data_adicionada = "";
	private double limite = 0;
	private String url = "";
	private boolean verificar = false;
	private String url2 = "";
	/** Failed requests in a row, which bounds the retries in onErrorResponse. */
	private int falhas = 0;
	private ArrayList<HashMap<String, Object>> filmes = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> resultado = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> f_avaliados = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> recentes = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> categoria = new ArrayList<>();
	
	private Intent intent = new Intent();
	
	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		View _v = _inflater.inflate(R.layout.canais_fragment, _container, false);
		// initialize must run first, because initializeLogic uses the views, preferences and
		// request listener that it sets up.
		initialize(_savedInstanceState, _v);
		initializeLogic();
		return _v;
	}
	
	private void initialize(Bundle _savedInstanceState, View _v) {
		scroll_explorar = _v.findViewById(R.id.scroll_explorar);
		linear10 = _v.findViewById(R.id.linear10);
		linear2 = _v.findViewById(R.id.linear2);
		linear11 = _v.findViewById(R.id.linear11);
		recyclerview1 = _v.findViewById(R.id.recyclerview1);
		linear16 = _v.findViewById(R.id.linear16);
		recyclerview2 = _v.findViewById(R.id.recyclerview2);
		progressbar1 = _v.findViewById(R.id.progressbar1);
		textview3 = _v.findViewById(R.id.textview3);
		textview2 = _v.findViewById(R.id.textview2);
		imageview1 = _v.findViewById(R.id.imageview1);
		imageview10 = _v.findViewById(R.id.imageview10);
		textview11 = _v.findViewById(R.id.textview11);
		imageview11 = _v.findViewById(R.id.imageview11);
		text_categoria = _v.findViewById(R.id.text_categoria);
		cached = getContext().getSharedPreferences("cached", Activity.MODE_PRIVATE);
		// Requests are reported back through _list_categoria_request_listener; the fragment's
		// context is cast to Activity for RequestNetwork.
		list_categoria = new RequestNetwork((Activity) getContext());
		server = getContext().getSharedPreferences("server", Activity.MODE_PRIVATE);
		
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The same Intent field is reused for every navigation, so each click sets its
				// class, extras and flags again before starting.
				intent.setClass(getContext().getApplicationContext(), BottomSheetFilterActivity.class);
				intent.putExtra("tipo", "Filmes");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		_list_categoria_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				// Only _param2 is used, and it is treated as the JSON body of the reply.
				falhas = 0;
				try {
					// The layout state is saved before the adapter is swapped and restored after
					// it, so the grid keeps its position when the longer list replaces the shorter
					// one.
					Parcelable state = recyclerview2.getLayoutManager().onSaveInstanceState();
					// Gson turns JSON numbers in these maps into Double values, which is why the
					// adapter strips ".0" from some fields.
					resultado = new Gson().fromJson(_param2, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					
					recyclerview2.setAdapter(new Recyclerview2Adapter(resultado));
					// An empty reply turns paging off, so scrolling sends no more requests until a
					// category tap brings new data; any non-empty reply turns it back on.
					if (resultado.size() == 0) {
						verificar = false;
					}
					else {
						    verificar = true;
					}
					recyclerview2.getLayoutManager().onRestoreInstanceState(state);
					
					tim = new TimerTask() {
						@Override
						public void run() {
							// A TimerTask runs on the timer's own thread, so the view changes are
							// posted back to the UI thread through a view, which also holds when
							// the fragment has left its activity.
							progressbar1.post(new Runnable() {
								@Override
								public void run() {
									progressbar1.setVisibility(View.GONE);
									recyclerview2.setVisibility(View.VISIBLE);
								}
							});
						}
					};
					_timer.schedule(tim, 1000);
				}
				catch(Exception e) {
					// A parse failure leaves verificar false, which stops further scroll-triggered
					// requests, and shows the grid again.
					verificar = false;
					progressbar1.setVisibility(View.GONE);
					recyclerview2.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				// verificar stays false while the same url2 is retried, so the scroll listener
				// cannot add a second request on top of the retry. After two retries in a row the
				// grid shows again and a later scroll may try once more.
				verificar = false;
				if (falhas++ >= 2) {
					falhas = 0;
					verificar = true;
					progressbar1.setVisibility(View.GONE);
					recyclerview2.setVisibility(View.VISIBLE);
					return;
				}
				try {
					list_categoria.startRequestNetwork("GET", url2, "", _list_categoria_request_listener);
				}
				catch(Exception e) {
					
				}
			}
		};
	}
	
	private void initializeLogic() {
		// Reads the last cached movie list, which is stored as JSON text under "filme".
		recentes = new Gson().fromJson(cached.getString("filme", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
		progressbar1.setVisibility(View.GONE);
		recyclerview2.setLayoutManager(new GridLayoutManager(getContext(), 2));
		recyclerview2.setHasFixedSize(true);
		recyclerview2.setAdapter(new Recyclerview2Adapter(recentes));
		recyclerview2.setVisibility(View.VISIBLE);
		// Paging starts at limite 10, so the first scroll trigger asks for "...listar?limite=30".
		limite = 10;
		verificar = true;
		url = server.getString("serv", "").concat("/xtream/filmes/listar?limite=");
		// Loads the next page once the list's bottom is within 300px of the visible area
		scroll_explorar.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
			@Override
			public void onScrollChange(NestedScrollView _view, int _scrollX, int _scrollY, int _oldScrollX, int _oldScrollY) {
				// location[1] is the grid's top on screen and l2[1] is the scroll view's top. With
				// the scroll view at 200 and 1600 tall, the threshold is 2100, and a grid whose
				// top is at -500 and which is 2500 tall ends at 2000, so the spinner shows when a
				// page will be asked for.
				final int[] location = new int[2]; final int[] l2 = new int[2]; recyclerview2.getLocationOnScreen(location); _view.getLocationOnScreen(l2);
				if (location[1] + recyclerview2.getHeight() <= l2[1] + _view.getHeight() + 300) {
					// Each trigger adds 20 to limite and asks again for the whole list up to the
					// new limite, not just the next 20 items, because the reply replaces the
					// adapter's entire list.
					if (verificar) {
						progressbar1.setVisibility(View.VISIBLE);
						limite += 20;
						list_categoria.startRequestNetwork("GET", url.concat(String.valueOf((long)(limite))), "", _list_categoria_request_listener);
						// url2 keeps this exact address so that onErrorResponse can repeat it.
						url2 = url.concat(String.valueOf((long)(limite)));
						// Clearing verificar blocks further requests from later scroll events
						// until a reply arrives.
						verificar = false;
					}
				}
			}
		});
		
		textview3.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/outfit.ttf"), 0);
		textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/outfit.ttf"), 0);
		{
			// Each of the 18 names is used twice: lowercased with spaces turned to underscores it
			// names the tile's drawable, and with spaces turned to %20 it becomes the server's
			// categoria parameter. A new name therefore needs both a matching drawable and a
			// server category.
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Terror");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Thriller");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Acao");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Animacao");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Aventura");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Romance");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Musica");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Misterio");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Drama");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Crime");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Documentario");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Ficcao Cientifica");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Historia");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Fantasia");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Comedia");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Familia");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Faroeste");
			categoria.add(_item);
		}
		
		{
			HashMap<String, Object> _item = new HashMap<>();
			_item.put("categoria", "Guerra");
			categoria.add(_item);
		}
		
		recyclerview1.setAdapter(new Recyclerview1Adapter(categoria));
		// Two rows laid out sideways, so the 18 tiles form 9 columns that scroll horizontally.
		recyclerview1.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
		recyclerview1.setHasFixedSize(true);
		// Nested scrolling is turned off so that this strip does not take part in the outer
		// NestedScrollView's scrolling.
		recyclerview1.setNestedScrollingEnabled(false);
		recyclerview1.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerview1.setHorizontalScrollBarEnabled(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the timer's thread with the fragment.
		_timer.cancel();
	}
	
	/**
	 * Loads _url with Glide and shows the drawable named _img1 as its thumbnail until the main
	 * image arrives. getIdentifier returns 0 when no drawable has that name. The category tiles
	 * pass "" as _url, so the drawable is the image they rely on.
	 */
	public void _setLoading (final ImageView _img, final String _img1, final String _url) {
		Glide.with(getContext(this)).load(_url)
		.thumbnail(Glide.with(getContext(this))
		.load(Integer.valueOf(getContext(this).getResources().getIdentifier(_img1, "drawable", getContext(this).getPackageName())))).fitCenter().into(_img);
	}
	
	
	public android.content.Context getContext(androidx.fragment.app.Fragment _fragment) {
		// getContext(this) inside this fragment resolves to this overload and returns the host
		// activity.
		return _fragment.getActivity();
	}
	
	
	public android.content.Context getContext(androidx.fragment.app.DialogFragment _fragment) {
		return _fragment.getActivity();
	}
	
	
	public void _removeScrollBar(final View _view) {
		_view.setVerticalScrollBarEnabled(false);
		_view.setHorizontalScrollBarEnabled(false);
	}
	
	
	public android.content.Context getContext(android.content.Context _context) {
		// Returns the given context unchanged, so getContext can be called the same way whatever
		// type is passed.
		return _context;
	}
	
	/**
	 * Binds one image tile per category. Binding reads the outer categoria list rather than _data;
	 * both refer to the same list as built in initializeLogic.
	 */
	public class Recyclerview1Adapter extends RecyclerView.Adapter<Recyclerview1Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Recyclerview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup _v, int _vt) {
			// The view is inflated without a parent, so its layout params are set by hand here.
			View _view = getActivity().getLayoutInflater().inflate(R.layout.categoryss, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_view.setLayoutParams(_lp);
			return new ViewHolder(_view);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;
			
			final ImageView imageview2 = _view.findViewById(R.id.imageview2);
			_view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// For example, "Ficcao Cientifica" becomes the drawable name "ficcao_cientifica".
			_setLoading (imageview2, categoria.get(_position).get("categoria").toString().replace(" ", "_").toLowerCase(), "");
			
			imageview2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					// The spinner stays up and the grid stays hidden until the reply's timer task
					// reverses both.
					progressbar1.setVisibility(View.VISIBLE);
					recyclerview2.setVisibility(View.GONE);
					text_categoria.setText("Categoria:  ".concat(categoria.get(_position).get("categoria").toString()));
					// A tap restarts paging at 20 items. url ends in "&limite=", so later scroll
					// pages append 40, 60 and so on, and url2 holds the first address for a retry.
					limite = 20;
					// Scroll paging waits for this tap's reply.
					verificar = false;
					list_categoria.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/filmes/list_categoria.php?categoria=".concat(categoria.get(_position).get("categoria").toString().replace(" ", "%20").concat("&limite=20"))), "", _list_categoria_request_listener);
					url = server.getString("serv", "").concat("/xtream/filmes/list_categoria.php?categoria=".concat(categoria.get(_position).get("categoria").toString().replace(" ", "%20").concat("&limite=")));
					url2 = server.getString("serv", "").concat("/xtream/filmes/list_categoria.php?categoria=".concat(categoria.get(_position).get("categoria").toString().replace(" ", "%20").concat("&limite=20")));
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return _data.size();
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}
	}
	
	/**
	 * Binds one movie card per map. Each map must hold titulo, audio, rating, ano, capa, idtmdb,
	 * player_dub and player_leg, since toString is called on every one of these values.
	 */
	public class Recyclerview2Adapter extends RecyclerView.Adapter<Recyclerview2Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Recyclerview2Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup _v, int _vt) {
			View _view = getActivity().getLayoutInflater().inflate(R.layout.capa_grid, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_view.setLayoutParams(_lp);
			return new ViewHolder(_view);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;
			
			final androidx.cardview.widget.CardView cardview2 = _view.findViewById(R.id.cardview2);
			final TextView textview1 = _view.findViewById(R.id.textview1);
			final TextView textview2 = _view.findViewById(R.id.textview2);
			final RelativeLayout linear13 = _view.findViewById(R.id.linear13);
			final ImageView capa = _view.findViewById(R.id.capa);
			final LinearLayout linear16 = _view.findViewById(R.id.linear16);
			final LinearLayout linear17 = _view.findViewById(R.id.linear17);
			final LinearLayout linear14 = _view.findViewById(R.id.linear14);
			final TextView rating = _view.findViewById(R.id.rating);
			final TextView audi = _view.findViewById(R.id.audi);
			
			textview1.setText(_data.get(_position).get("titulo").toString());
			audi.setText(_data.get(_position).get("audio").toString());
			// Ratings of two or more characters lose a final ".0", so 7.0 shows as "⭐7", 7.5 as "⭐7.5"
			// and 7.05 as "⭐7.05".
			// A rating of length 0 or 1 gets ".0" added, so "7" shows as "⭐7.0".
			if (_data.get(_position).get("rating").toString().length() != 0 && _data.get(_position).get("rating").toString().length() != 1) {
				rating.setText("⭐".concat(_data.get(_position).get("rating").toString().replaceAll("\\.0$", "")));
			}
			else {
				rating.setText("⭐".concat(_data.get(_position).get("rating").toString().replaceAll("\\.0$", "").concat(".0")));
			}
			textview2.setText(_data.get(_position).get("ano").toString());
			textview1.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/anropemedium.ttf"), 0);
			textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/outfit.ttf"), 0);
			audi.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/outfit.ttf"), 0);
			rating.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/anropemedium.ttf"), 0);
			// The anonymous helper sets corner radius, stroke width, stroke colour and fill in
			// that order; the audio label becomes a borderless green pill.
			audi.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) { setCornerRadius(a); setStroke(b, c); setColor(d); return this; } }.getIns(90, 0, 0xFFFFFFFF, 0xFF00FF00));
			// The rating box gets a dark fill with a 2px white border.
			linear14.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) { setCornerRadius(a); setStroke(b, c); setColor(d); return this; } }.getIns(90, 2, 0xFFFFFFFF, 0xFF0F0F17));
			linear14.setAlpha(0.95f);
			// The cover URL is loaded with the "logo_x" drawable as its placeholder thumbnail.
			_setLoading (capa, "logo_x", _data.get(_position).get("capa").toString());
			
			cardview2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					intent.setClass(getContext().getApplicationContext(), MovieDetailsActivity.class);
					// Removing ".0" turns a Gson Double such as "12345.0" back into "12345".
					intent.putExtra("idtmdb", _data.get(_position).get("idtmdb").toString().replace(".0", ""));
					intent.putExtra("player_dub", _data.get(_position).get("player_dub").toString());
					intent.putExtra("player_leg", _data.get(_position).get("player_leg").toString());
					intent.putExtra("audio", _data.get(_position).get("audio").toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return _data.size();
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}
	}
}

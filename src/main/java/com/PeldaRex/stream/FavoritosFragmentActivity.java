/*
 * Lists channels in a two-column grid, read from a Gson-serialized list stored under "canais" in
 * the "cached" preferences. The list is read once in onCreateView. Each card shows the channel's
 * nome and loads its logo, with a named drawable as the placeholder thumbnail. Tapping a card
 * hands Anuncios.antesDoPlayer a callback that starts PlayerActivity with the channel's name and
 * an address built from its slug.
 */
package com.PeldaRex.stream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritosFragmentActivity extends Fragment {
	
	/**
	 * Stays an empty list when nothing is cached, so the grid shows no items.
	 */
	private ArrayList<HashMap<String, Object>> canais = new ArrayList<>();
	private ArrayList<String> categorias = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> listaCategorias = new ArrayList<>();
	/**
	 * One Intent is reused for every tap; each launch overwrites its class, extras and flags.
	 */
	private Intent intent = new Intent();
	
	private NestedScrollView vscroll1;
	private LinearLayout linear1;
	private LinearLayout linear11;
	private RecyclerView recyclerview2;
	private ImageView imageview10;
	private TextView textview11;
	private SharedPreferences cached;
	
	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		View _view = _inflater.inflate(R.layout.favoritos_fragment, _container, false);
		initialize(_savedInstanceState, _view);
		initializeLogic();
		return _view;
	}
	
	private void initialize(Bundle _savedInstanceState, View _view) {
		vscroll1 = _view.findViewById(R.id.vscroll1);
		linear1 = _view.findViewById(R.id.linear1);
		linear11 = _view.findViewById(R.id.linear11);
		recyclerview2 = _view.findViewById(R.id.recyclerview2);
		imageview10 = _view.findViewById(R.id.imageview10);
		textview11 = _view.findViewById(R.id.textview11);
		cached = getContext().getSharedPreferences("cached", Context.MODE_PRIVATE);
	}
	
	private void initializeLogic() {
		// Layout Manager Definition
		
		recyclerview2.setLayoutManager(new GridLayoutManager(getContext(), 2));
		recyclerview2.setHasFixedSize(true);

		// An empty or missing preference skips parsing.
		if (!cached.getString("canais", "").equals("")) {
		// Gson reads each channel as a map with string keys; the values keep the JSON types found
		// in the stored text.
		canais = new Gson().fromJson(cached.getString("canais", ""), new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType());
		}
		// The adapter keeps this list reference, and the list is not reloaded afterwards.
		recyclerview2.setAdapter(new Recyclerview2Adapter(canais));
	}
	
	public void _setLoading(final ImageView _img, final String _default, final String _url) {
		// The drawable named by _default is looked up by name in this package and shown as a
		// thumbnail while _url loads. A name that is not found resolves to id 0.
		Glide.with(getContext(this)).load(_url).thumbnail(Glide.with(getContext(this)).load(getContext(this).getResources().getIdentifier(_default, "drawable", getContext(this).getPackageName()))).fitCenter().into(_img);
	}
	
	public Context getContext(Fragment fragment) {
		// Returns the hosting activity, which is null while the fragment is detached.
		return fragment.getActivity();
	}
	
	public Context getContext(DialogFragment dialogFragment) {
		return dialogFragment.getActivity();
	}
	
	
	public void _removeScrollBar(final View _view) {
		_view.setVerticalScrollBarEnabled(false);
		_view.setHorizontalScrollBarEnabled(false);
	}
	
	
	public Context getContext(final Context context) {
		return context;
	}
	
	public class Recyclerview2Adapter extends RecyclerView.Adapter<Recyclerview2Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Recyclerview2Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup _parent, int _vt) {
			LayoutInflater _inflater = getActivity().getLayoutInflater();
			// Inflated without a parent, so the layout params set below define the item's size:
			// full width, with height from its content.
			View _v = _inflater.inflate(R.layout.wx_tv, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_v.setLayoutParams(_lp);
			return new ViewHolder(_v);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;
			
			final CardView cardview1 = _view.findViewById(R.id.cardview1);
			final RelativeLayout relativelayout1 = _view.findViewById(R.id.relativelayout1);
			final ImageView image = _view.findViewById(R.id.image);
			final LinearLayout linear1 = _view.findViewById(R.id.linear1);
			final TextView textview1 = _view.findViewById(R.id.textview1);
			final TextView canal_nome = _view.findViewById(R.id.canal_nome);
			
			// Each channel map is expected to hold nome, logo and slug, since toString is called
			// on each value directly.
			canal_nome.setText(_data.get(_position).get("nome").toString());
			_setLoading(image, "logo_x", _data.get(_position).get("logo").toString());
			// The anonymous subclass sets a corner radius of 60 and a solid green fill inline.
			textview1.setBackground(new GradientDrawable() {
				public GradientDrawable getIns(int _round, int _color) {
					this.setCornerRadius(_round);
					this.setColor(_color);
					return this;
				}
			}.getIns(60, 0xFF00FF00));
			// The font is loaded from assets on every bind.
			textview1.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/manrope.ttf"), 0);
			
			cardview1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					Anuncios.antesDoPlayer(requireActivity(), () -> {
					// This runs inside the callback, so the player starts only when Anuncios
					// invokes it, using the position captured at bind time.
					intent.setClass(getContext().getApplicationContext(), PlayerActivity.class);
					intent.putExtra("canal_nome", _data.get(_position).get("nome").toString());
					// The stream address is a fixed base followed by the channel slug; the origin
					// and referer travel as separate extras.
					intent.putExtra("canal_url", "https://player.example/api/player/canais/".concat(_data.get(_position).get("slug").toString()));
					intent.putExtra("canal_origin", "https://player.example/");
					intent.putExtra("canal_referer", "https://player.example");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					});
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

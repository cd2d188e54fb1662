/*
 * Shows a two-column grid of matches fetched as JSON from a remote API; each card shows two team
 * logos, a score and a status badge worked out from the start timestamp. The grid is first filled
 * from the "jogos" string cached in SharedPreferences. A main-thread Handler then waits 30 seconds
 * and, every 30 seconds after that, redraws the cards and requests the API again, until the view is
 * destroyed. Each successful response replaces list, is written back to the cache and gets a new
 * adapter while the scroll position is kept; a failed request is sent again at once, at most twice
 * in a row. Tapping a card builds a PlayerActivity
 * intent inside a callback passed to Anuncios.antesDoPlayer.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DownloadsFragmentActivity extends Fragment {

	private String horario = "";

	/**
	 * Each map is one match; the bind step reads the keys time1, time2, capa1, capa2, id,
	 * inicio_ts and placar. It starts empty so the adapter works when there is no cache.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<>();

	private NestedScrollView vscroll1;
	private LinearLayout linear1;
	private LinearLayout linear11;
	private RecyclerView recyclerview2;
	private ImageView imageview10;
	private TextView textview12;

	/**
	 * The "jogos" key stores the last parsed list as JSON, in the same shape the API returns, and
	 * initializeLogic reads it back.
	 */
	private SharedPreferences cached;
	private RequestNetwork jg;
	private RequestNetwork.RequestListener _jg_request_listener;
	/**
	 * A single Intent is reused for every card click; its class, extras and flags are overwritten
	 * on each tap.
	 */
	private Intent intent = new Intent();
	/** Runs the 30-second refresh; onDestroyView removes it. */
	private final Handler h = new Handler(Looper.getMainLooper());
	/** Failed requests in a row, which bounds the retries in onErrorResponse. */
	private int falhas = 0;

	@Override
	public View onCreateView(@NonNull LayoutInflater _inflater,
			@Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		View _view = _inflater.inflate(R.layout.downloads_fragment, _container, false);
		// initialize must run first because initializeLogic relies on recyclerview2, cached and
		// jg, which it assigns.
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
		textview12 = _view.findViewById(R.id.textview12);
		cached = getContext().getSharedPreferences("cached", Activity.MODE_PRIVATE);
		// The cast requires the fragment's host context to be an Activity.
		jg = new RequestNetwork((Activity) getContext());

		// One listener instance serves both the periodic refresh and its own retry in
		// onErrorResponse.
		_jg_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
			    falhas = 0;
			    try {
			        // Salva a posição de rolagem
			        android.os.Parcelable state = recyclerview2.getLayoutManager().onSaveInstanceState();
			
			        // Parse da resposta
			        // If parsing throws, list keeps its previous value and the old adapter stays
			        // in place.
			        list = new Gson().fromJson(
			                Http.semNulos(_param2),
			                new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType()
			        );
			
			        // Salva no cache
			        cached.edit().putString("jogos", new Gson().toJson(list)).commit();
			
			        // Atualiza lista
			        recyclerview2.setAdapter(new Recyclerview2Adapter(list));
			
			        // Restaura a rolagem sem pular
			        recyclerview2.getLayoutManager().onRestoreInstanceState(state);
			
			    } catch(Exception e){
			        // Se der erro, melhor deixar a lista antiga e não fazer refresh
			    }
			}

			@Override
			public void onErrorResponse(String _param1, String _param2) {
			    // Se falhar a busca, tenta de novo (até duas vezes seguidas; depois espera o próximo ciclo)
			    if (falhas++ < 2) jg.startRequestNetwork("GET", "https://embedprime.lat/api/jogos", "", _jg_request_listener);
			    else falhas = 0;
			}
		};
	}

	private void initializeLogic() {
		 // An empty string means nothing is cached, and the cached list is parsed only otherwise.
		 if (!cached.getString("jogos", "").equals("")){
        	list = new Gson().fromJson(cached.getString("jogos", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
        }
        recyclerview2.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerview2.setHasFixedSize(true);
        recyclerview2.setAdapter(new Recyclerview2Adapter(list));
        
        // Nothing is fetched during the first 30 seconds; until then only cached data is shown.
        h.postDelayed(new Runnable() {
        	@Override
  public void run() {
    // 1) Redesenha os itens para atualizar o status de horário
    if (recyclerview2 != null && recyclerview2.getAdapter() != null) {
      // Redrawing alone recomputes the status badges against the current time, so a match can move
      // from "Hoje 20:30" to "AO VIVO" even without new data.
      recyclerview2.getAdapter().notifyDataSetChanged();
    }

    // 2) Continua atualizando do servidor a cada 30s
    jg.startRequestNetwork("GET",
        "https://embedprime.lat/api/jogos", "", _jg_request_listener);

    // The runnable posts itself again, which repeats the refresh every 30 seconds.
    h.postDelayed(this, 30000);
}
        }, 30000);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The refresh stops with its view; the next onCreateView starts it again.
		h.removeCallbacksAndMessages(null);
	}

	public void _setLoading(final ImageView _i, final String _s, final String _url) {
		// Loads the image at _url into _i and shows the drawable named _s, resolved with
		// getIdentifier, as a thumbnail while the URL loads.
		Glide.with(getContext(this)).load(_url).thumbnail(Glide
		.with(getContext(this)).load(getContext(this).getResources()
		.getIdentifier(_s, "drawable", getContext(this).getPackageName()))
		).fitCenter().into(_i);
	}

	/**
	 * getContext(this) in _setLoading resolves to this overload and returns the host activity.
	 */
	public Context getContext (Fragment _f) {
		return  _f.getActivity();
	}

	public Context getContext (DialogFragment _f) {
		return  _f.getActivity();
	}

	public Context getContext (Context _c) {
		return  _c;
	}

	public class Recyclerview2Adapter extends RecyclerView.Adapter<Recyclerview2Adapter.ViewHolder> {
		/**
		 * Keeps the list reference it was given; a response builds a new adapter instead of
		 * changing this field.
		 */
		ArrayList<HashMap<String, Object>> _data; 
		public Recyclerview2Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr; }
			@Override
			public ViewHolder onCreateViewHolder(ViewGroup _v, int _position) {
				LayoutInflater _inflater = getActivity().getLayoutInflater(); 
				// Inflating without a parent drops the root layout params, so MATCH_PARENT
				// width and WRAP_CONTENT height are set by hand to fill the grid cell.
				View _v1 = _inflater.inflate(R.layout.wx_jogo, null); 
				RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
				_v1.setLayoutParams(_lp); 
				return new ViewHolder(_v1);
			}
			@Override
			public void onBindViewHolder(ViewHolder _holder, final int _position) {
				View _view = _holder.itemView;
				
				final CardView cardview1 = _view.findViewById(R.id.cardview1);
				final RelativeLayout relativelayout1 = _view.findViewById(R.id.relativelayout1);
				final LinearLayout linear2 = _view.findViewById(R.id.linear2);
				final LinearLayout linear1 = _view.findViewById(R.id.linear1);
				final ImageView t1 = _view.findViewById(R.id.t1);
				final TextView textview3 = _view.findViewById(R.id.textview3);
				final ImageView t2 = _view.findViewById(R.id.t2);
				final LinearLayout linear3 = _view.findViewById(R.id.linear3);
				final TextView canal_nome = _view.findViewById(R.id.canal_nome);
				final TextView textview1 = _view.findViewById(R.id.textview1);
				final TextView plac = _view.findViewById(R.id.plac);
				
				// guarda segurança
				if (_data == null || _position < 0 || _position >= _data.size()) return;
				HashMap<String, Object> item = _data.get(_position);
				if (item == null) return;
				
				// With time1 "A" and time2 "B" the title is "A X B"; a missing side leaves that
				// part empty.
				final String titulo =
				(item.get("time1") == null ? "" : item.get("time1").toString()) + " X " +
				(item.get("time2") == null ? "" : item.get("time2").toString());
				
				String img1 = (item.get("capa1") == null) ? "" : item.get("capa1").toString();
				String img2 = (item.get("capa2") == null) ? "" : item.get("capa2").toString();
				final String jogo_id = (item.get("id") == null) ? "" : item.get("id").toString();
				
				canal_nome.setText(titulo);
				textview1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/manrope.ttf"), 0);
				_setLoading(t1, "logo_x", img1);
				_setLoading(t2, "logo_x", img2);
				
				// layout do textview do status
				textview1.setBackground(new GradientDrawable() {
				        // Sets the corner radius and colour and returns this, so the subclass is
				        // configured inline: a 60-pixel radius and opaque green.
				        public GradientDrawable getIns(int a, int b) {
				            this.setCornerRadius(a);
				            this.setColor(b);
				            return this;
				        }
				}.getIns(60, 0xFF00FF00));
				
				// status (robusto) 
				try {
				    // Gson turns JSON numbers inside an Object map into Double, so both the Number
				    // and the String forms are handled; text such as N/A fails parsing and lands
				    // in the catch.
				    Object inicioObj = item.get("inicio_ts");
				    if (inicioObj == null) {
				        textview1.setText("Data inválida");
				    } else {
				        long ts;
				        if (inicioObj instanceof Number) {
				            ts = ((Number) inicioObj).longValue();
				        } else {
				            ts = Long.parseLong(inicioObj.toString().trim());
				        }
				        
				        // Se vier em segundos (geralmente 10 dígitos), converte para ms
				        if (ts > 0 && ts < 100_000_000_000L) {
				            ts = ts * 1000L;
				        }
				        
				        if (ts <= 0) {
				            textview1.setText("Data inválida");
				        } else {
				            // Both calendars use São Paulo time, so the day comparisons and
				            // printed times do not depend on the device's zone.
				            java.util.TimeZone brt = java.util.TimeZone.getTimeZone("America/Sao_Paulo");
				            Calendar agora = Calendar.getInstance(brt);
				            Calendar jogo = Calendar.getInstance(brt);
				            jogo.setTimeInMillis(ts);
				            
				            // A positive difference means the start time is already in the past.
				            long diffMs = agora.getTimeInMillis() - jogo.getTimeInMillis();
				            
				            // 7,200,000 ms is two hours: a start 90 minutes ago (5,400,000) shows
				            // AO VIVO, while a start 3 hours ago shows Encerrado.
				            if (diffMs >= 0 && diffMs < 7_200_000L) {
				                textview1.setText("AO VIVO");
				                
				            } else if (diffMs >= 7_200_000L) {
				                textview1.setText("Encerrado");
				                
				            } else {
				                SimpleDateFormat sdfHora = new SimpleDateFormat("HH:mm", new java.util.Locale("pt", "BR"));
				                SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM", new java.util.Locale("pt", "BR"));
				                sdfHora.setTimeZone(brt);
				                sdfData.setTimeZone(brt);
				                
				                // Cloned so that adding a day does not move agora itself; using
				                // add also carries the day across a year end.
				                Calendar amanha = (Calendar) agora.clone();
				                amanha.add(Calendar.DAY_OF_YEAR, 1);
				                
				                boolean mesmoDia =
				                        jogo.get(Calendar.YEAR) == agora.get(Calendar.YEAR)
				                        && jogo.get(Calendar.DAY_OF_YEAR) == agora.get(Calendar.DAY_OF_YEAR);
				                
				                boolean eAmanha =
				                        jogo.get(Calendar.YEAR) == amanha.get(Calendar.YEAR)
				                        && jogo.get(Calendar.DAY_OF_YEAR) == amanha.get(Calendar.DAY_OF_YEAR);
				                
				                // A future start today reads "Hoje 20:30", tomorrow reads "Amanhã
				                // 20:30", and any other day uses dd/MM plus the time.
				                if (mesmoDia) {
				                    textview1.setText("Hoje " + sdfHora.format(jogo.getTime()));
				                } else if (eAmanha) {
				                    textview1.setText("Amanhã " + sdfHora.format(jogo.getTime()));
				                } else {
				                    textview1.setText(sdfData.format(jogo.getTime()) + " " + sdfHora.format(jogo.getTime()));
				                }
				            }
				        }
				    }
				
				} catch (Exception e) {
				    // Any parse or formatting error falls back to the invalid-date label and is
				    // logged under the tag DOWNLOADS.
				    textview1.setText("Data inválida");
				    android.util.Log.e("DOWNLOADS", "Erro no inicio_ts", e);
				}
				
				// marquee 
				canal_nome.setSingleLine(true);
				// The marquee only scrolls while the view is single-line and selected; -1 repeats
				// it indefinitely.
				canal_nome.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
				canal_nome.setMarqueeRepeatLimit(-1);
				canal_nome.setSelected(true);
				canal_nome.setHorizontallyScrolling(true);
				
				// =========================
				// PLACAR (TextView)
				// =========================
				plac.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/outfitblack.ttf"), 0);
				// The score comes straight from the placar field; values that were null in the
				// response have already become N/A, in the cache as well.
				plac.setText(_data.get(_position).get("placar").toString());
				plac.setTextSize(14);
				
				// click
				cardview1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
				    // The callback reads the id from _data at click time, using the captured
				    // position.
				    Anuncios.antesDoPlayer(requireActivity(), () -> {
				        intent.setClass(getContext().getApplicationContext(), PlayerActivity.class);
				        intent.putExtra("canal_nome", titulo);
				        // The player URL is a fixed player path followed by the match id, and the
				        // origin and referer extras go along with it.
				        intent.putExtra("canal_url", "https://embedprime.lat/api/player/jogos/" + _data.get(_position).get("id").toString());
				        intent.putExtra("canal_origin", "https://embedprime.lat/");
				        intent.putExtra("canal_referer", "https://embedprime.lat");
				        // With CLEAR_TOP, an existing PlayerActivity above this one in the task is
				        // brought back instead of a new copy being stacked.
				        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				    });
				}
				});
			}
			@Override
			public int getItemCount() {
				return _data.size();
			}

			/**
			 * Holds no view references, so onBindViewHolder looks up every view again on each
			 * bind.
			 */
			public class ViewHolder extends RecyclerView.ViewHolder {
				public ViewHolder(View v) {
					super(v);
				}
			}
		}
	}

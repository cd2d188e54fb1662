/*
 * Acts as a launch screen that waits for a validated network connection, then preloads seven
 * catalog lists before handing off to HomeActivity. initializeLogic schedules a timer task that
 * runs _Internet on the UI thread. With a validated connection it cancels that task, stores a base
 * URL under "serv" and fires seven RequestNetwork calls from a background thread; otherwise it
 * opens DownloadsActivity and finishes. Each listener parses its JSON array, stores it in the
 * "cached" preferences and bumps the shared verified counter, and the response that brings the
 * counter to 7 schedules the move to HomeActivity two seconds later. A request that errors is
 * reissued by its own listener.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	
	/**
	 * One Timer runs both the connectivity check task and the delayed hand-off task, so both use
	 * the same background timer thread.
	 */
	private Timer _timer = new Timer();
	
	// number of catalog requests that have completed; the home screen opens at 7
	private double verified = 0;
	/**
	 * Each list holds the last parsed response of one endpoint. The same data is also written as
	 * JSON into the "cached" preferences, which is what outlives this activity.
	 */
	private ArrayList<HashMap<String, Object>> episodios = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> filmes = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> series = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> f_alta = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> seriesalta = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> canal = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> jogo = new ArrayList<>();
	
	private LinearLayout linear1;
	private ImageView imageview1;
	private RequestNetwork ult_episodios;
	private RequestNetwork ult_filmes;
	private RequestNetwork ult_series;
	/**
	 * Holds the JSON text of each list under the keys ep, filme, serie, altafilme, seriealta,
	 * jogos and canais.
	 */
	private SharedPreferences cached;
	private RequestNetwork emalta;
	private RequestNetwork series_alta;
	/**
	 * Holds the catalog base URL under "serv"; _Internet writes it before the five catalog
	 * requests read it back.
	 */
	private SharedPreferences server;
	private RequestNetwork jogos;
	private RequestNetwork tv;
	
	private TimerTask time;
	private Intent intent = new Intent();
	private RequestNetwork.RequestListener _ult_episodios_request_listener;
	private RequestNetwork.RequestListener _ult_filmes_request_listener;
	private RequestNetwork.RequestListener _ult_series_request_listener;
	private RequestNetwork.RequestListener _emalta_request_listener;
	private RequestNetwork.RequestListener _series_alta_request_listener;
	private RequestNetwork.RequestListener _jogos_request_listener;
	private RequestNetwork.RequestListener _tv_request_listener;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		initialize(_savedInstanceState);
		// Runs after the views and listeners exist and before initializeLogic starts the
		// connectivity check.
		MobileAds.initialize(this);
		
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		imageview1 = findViewById(R.id.imageview1);
		ult_episodios = new RequestNetwork(this);
		ult_filmes = new RequestNetwork(this);
		ult_series = new RequestNetwork(this);
		cached = getSharedPreferences("cached", Activity.MODE_PRIVATE);
		emalta = new RequestNetwork(this);
		series_alta = new RequestNetwork(this);
		server = getSharedPreferences("server", Activity.MODE_PRIVATE);
		jogos = new RequestNetwork(this);
		tv = new RequestNetwork(this);
		
		_ult_episodios_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					// Every null value is replaced before parsing, so {"ano":null} is read as
					// {"ano":"N/A"} and maps never hold Java nulls for those fields, while text
					// that holds the letters null stays whole.
					episodios = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					// commit writes synchronously, so the key is stored before the counter moves
					// and before HomeActivity can start.
					cached.edit().putString("ep", new Gson().toJson(episodios)).commit();
					// A parse or storage failure jumps to the catch before this line, so that
					// response does not count toward the seven.
					verified++;
					// The check is exact equality, so only the seventh success schedules the
					// hand-off; an eighth success, for example from a retried request, does not
					// schedule it again.
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// TimerTask code runs on the timer thread, so the activity
										// switch is posted to the UI thread first; finish removes
										// this screen from the back stack.
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						// The delay is 2000 ms after the last list arrives, not after the first.
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				// The retry starts at once on a new thread with no counter, so a failing endpoint
				// is requested again after every error. It uses this fixed address with limite=15,
				// not the "serv" base.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ult_episodios.startRequestNetwork("GET", "https://catalog-primary.example/xtream/series/eps_recentes?limite=15", "", _ult_episodios_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Same flow as the episodes listener, storing films under "filme"; its retry asks for
		// limite=15 while the first request asks for 10.
		_ult_filmes_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					filmes = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("filme", new Gson().toJson(filmes)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ult_filmes.startRequestNetwork("GET", "https://catalog-primary.example/xtream/filmes/listar?limite=15", "", _ult_filmes_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Same flow, storing series under "serie"; the first request uses limite=20 and the retry
		// limite=15.
		_ult_series_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					series = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("serie", new Gson().toJson(series)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ult_series.startRequestNetwork("GET", "https://catalog-primary.example/xtream/series/listar?limite=15", "", _ult_series_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Same flow, storing the yearly film list under "altafilme" with limite=10 on both the
		// first request and the retry.
		_emalta_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					f_alta = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("altafilme", new Gson().toJson(f_alta)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							emalta.startRequestNetwork("GET", "https://catalog-primary.example/xtream/filmes/ano.php?limite=10", "", _emalta_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Same flow, storing the yearly series list under "seriealta".
		_series_alta_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					seriesalta = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("seriealta", new Gson().toJson(seriesalta)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							series_alta.startRequestNetwork("GET", "https://catalog-primary.example/xtream/series/ano.php?limite=10", "", _series_alta_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Same flow for the live-feed games list, stored under "jogos"; both request and retry use
		// the same live-feed address.
		_jogos_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					jogo = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("jogos", new Gson().toJson(jogo)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							jogos.startRequestNetwork("GET", "https://live-feed.example/api/jogos", "", _jogos_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		
		// Channels listener; unlike the others, a parse or storage failure also reissues the
		// request.
		_tv_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					canal = new Gson().fromJson(Http.semNulos(_param2), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					cached.edit().putString("canais", new Gson().toJson(canal)).commit();
					verified++;
					if (verified == 7){
						time = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(MainActivity.this, HomeActivity.class));
										Animatoo.animateInAndOut(MainActivity.this);
										finish();
									}
								});
							}
						};
						_timer.schedule(time, 2000);
					}
				}
				catch (Exception e) {
					// This reissue runs directly on the callback's thread instead of on a new
					// thread.
					tv.startRequestNetwork("GET", "https://live-feed.example/api/canais", "", _tv_request_listener);
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							tv.startRequestNetwork("GET", "https://live-feed.example/api/canais", "", _tv_request_listener);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
	}
	
	private void initializeLogic() {
		_NavStatusBarColor("#0D1418", "#0D1418");
		// The counter starts from zero each time the logic runs, so the hand-off needs seven fresh
		// successes.
		verified = 0;
		// Passes an empty URL, so what shows comes from the thumbnail, which is the drawable named
		// peldarex.
		_setLoading(imageview1, "peldarex", "");
		// poll the connection state until it can be decided where to go
		time = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_Internet();
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(time, 0, 1500);
	}
	
	public void _NavStatusBarColor(final String _color1, final String _color2) {
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// The # is stripped and added back, so both "0D1418" and "#0D1418" parse to the same
		// color.
		window.setStatusBarColor(Color.parseColor("#"+_color1.replace("#", "")));
		window.setNavigationBarColor(Color.parseColor("#"+_color2.replace("#", "")));
	}
	
	
	/**
	 * The thumbnail is a drawable resource looked up by name with getIdentifier; getContext(this)
	 * resolves to the Context overload and returns this activity.
	 */
	public void _setLoading(final ImageView _img, final String _drw, final String _url) {
		Glide.with(getContext(this)).load(_url)
		.thumbnail(
				Glide.with(getContext(this)).load(getContext(this).getResources().getIdentifier(_drw, "drawable", getContext(this).getPackageName()))
				).fitCenter().into(_img);
	}
	/**
	 * Returns the activity hosting the fragment, which is null while the fragment is detached.
	 */
	public Context getContext(Fragment _fragment) {
		return _fragment.getActivity();
	}
	
	public Context getContext(DialogFragment _dialogFragment) {
		return _dialogFragment.getActivity();
	}
	
	/**
	 * Decides where this screen goes, based on the network that is active when it runs.
	 */
	public void _Internet() {
		ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = connMgr.getActiveNetwork();
		// Capabilities are read only when an active network exists, so both flags stay false with
		// no network.
		NetworkCapabilities caps = network != null ? connMgr.getNetworkCapabilities(network) : null;
		boolean hasTransport = false;
		boolean isValid = false;
		
		if (network != null && caps != null) {
			// Wi-Fi, cellular and Ethernet count as a transport; other transport types leave
			// hasTransport false.
			hasTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
			
			// Both capabilities are required; VALIDATED is set only after the system has confirmed
			// that the network actually reaches the internet.
			isValid = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		}
		if (isValid) {
			// Cancelled before the requests start, so later ticks cannot start a second round of
			// seven requests.
			time.cancel();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Written before the reads below; because commit is synchronous, each
						// getString("serv", "") sees this base URL.
						server.edit().putString("serv", "https://catalog-mirror.example").commit();
				// Called on this background thread before any catalog request is started.
				Assinatura.verificar(getApplicationContext(), null);
						// The two live-feed requests use fixed addresses; the five catalog
						// requests build their URLs from "serv".
						tv.startRequestNetwork("GET", "https://live-feed.example/api/canais", "", _tv_request_listener);
						jogos.startRequestNetwork("GET", "https://live-feed.example/api/jogos", "", _jogos_request_listener);
						ult_episodios.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/series/eps_recentes?limite=15"), "", _ult_episodios_request_listener);
						ult_filmes.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/filmes/listar?limite=10"), "", _ult_filmes_request_listener);
						ult_series.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/series/listar?limite=20"), "", _ult_series_request_listener);
						series_alta.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/series/ano.php?limite=10"), "", _series_alta_request_listener);
						emalta.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/filmes/ano.php?limite=10"), "", _emalta_request_listener);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
             // Both branches open DownloadsActivity, so without a validated connection the screen
             // always goes there, whether or not a transport exists.
             if (hasTransport){
				intent.setClass(getApplicationContext(), DownloadsActivity.class);
				startActivity(intent);
				time.cancel();
				finish();
			 }
			 else {
				intent.setClass(getApplicationContext(), DownloadsActivity.class);
				startActivity(intent);
				time.cancel();
				finish();
			 }
		}
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions() ;
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Returns the given context unchanged; it lets getContext(this) compile for an activity
	 * alongside the fragment overloads.
	 */
	public Context getContext(Context context){
		return context;
	}
	@Deprecated
	public void showMessage(String _s) {
	}
}

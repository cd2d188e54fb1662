/*
 * Shows a series browser: a grid filled at start from a cached JSON list, plus a horizontal grid
 * of fixed categories above it. Tapping a category, or scrolling near the end of the grid, sends a
 * GET through list_categoria; the shared listener parses the reply and replaces the grid's adapter
 * with the whole returned list. The fields limite, url, url2 and verificar carry the paging state
 * between those three paths. url holds the base address that scrolling appends limite to, url2 the
 * last full address used for retries, at most twice in a row, and verificar lets only one load
 * start until a reply comes back. initialize must run before initializeLogic, because the latter
 * uses the views and preferences the former binds.
 */
package com.PeldaRex.stream;

import android.app.Activity;
import android.content.Context;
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
import androidx.fragment.app.DialogFragment;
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

public class ExplorarFragmentActivity extends Fragment {

/**
 * Android re-creates fragments through a public no-argument constructor, so this one has to stay.
 */
public ExplorarFragmentActivity(){


}

/**
 * The drawable named by _loading is looked up with getIdentifier and loaded as a thumbnail while
 * the URL loads; a name with no matching drawable yields id 0.
 */
public void _setLoading (final ImageView _img, final String _loading, final String _url) {
Glide.with(getContext(this)).load(_url).thumbnail(Glide.with(getContext(this)).load(getContext(this).getResources().getIdentifier(_loading, "drawable", getContext(this).getPackageName()))).fitCenter().into(_img);
}
public class Recyclerview1Adapter extends RecyclerView.Adapter<Recyclerview1Adapter.ViewHolder> {
ArrayList<HashMap<String, Object>> _data;
public Recyclerview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
_data = _arr;
}
@Override
public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _viewType) {
LayoutInflater _inflater = getActivity().getLayoutInflater();
View _v = _inflater.inflate(R.layout.categoryss, null);
RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
_v.setLayoutParams(_lp);
return new ViewHolder(_v);
}
@Override
public void onBindViewHolder(ViewHolder _holder, final int _position) {
View _view = _holder.itemView;

final ImageView imageview2 = _view.findViewById(R.id.imageview2);

// This replaces the MATCH_PARENT width set in onCreateViewHolder with WRAP_CONTENT at every bind.
_view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
// The category name becomes a drawable name, so "Ficcao Cientifica" maps to "ficcao_cientifica",
// and the empty URL leaves that drawable as the image source.
_setLoading(imageview2, categoria.get(_position).get("categoria").toString().replace(" ", "_").toLowerCase(), "");
imageview2.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View _view) {
progressbar1.setVisibility(View.VISIBLE);
recyclerview2.setVisibility(View.GONE);
text_categoria.setText("Categoria:  ".concat(categoria.get(_position).get("categoria").toString()));
// Resetting limite to 20 means the next scroll-triggered load asks this category for 40 items.
limite = 20;
// Scroll loads wait for this tap's reply.
verificar = false;
// The name is lower-cased and its spaces become %20, so "Ficcao Cientifica" requests
// categoria=ficcao%20cientifica&limite=20.
list_categoria.startRequestNetwork("GET", server.getString("serv", "").concat("/xtream/series/categorias.php?categoria=".concat(categoria.get(_position).get("categoria").toString().toLowerCase().replace(" ", "%20").concat("&limite=20"))), "", _list_categoria_request_listener);
// url ends at "limite=" so that later scroll loads can append the growing limite to it.
url = server.getString("serv", "").concat("/xtream/series/categorias.php?categoria=".concat(categoria.get(_position).get("categoria").toString().toLowerCase().replace(" ", "%20").concat("&limite=")));
// url2 keeps the full address of this request so that onErrorResponse can resend it.
url2 = server.getString("serv", "").concat("/xtream/series/categorias.php?categoria=".concat(categoria.get(_position).get("categoria").toString().toLowerCase().replace(" ", "%20").concat("&limite=20")));
}
});
}
@Override
public int getItemCount() {
return _data.size();
}
public class ViewHolder extends RecyclerView.ViewHolder  {
public ViewHolder(View v) {
super(v);
}
}
}

private LinearLayout linear10;

public class Recyclerview2Adapter extends RecyclerView.Adapter<Recyclerview2Adapter.ViewHolder> {
ArrayList<HashMap<String, Object>> _data;
public Recyclerview2Adapter(ArrayList<HashMap<String, Object>> _arr) {
_data = _arr;
}
@Override
public ViewHolder onCreateViewHolder(ViewGroup _viewGroup, int _viewType) {
LayoutInflater _inflater = getActivity().getLayoutInflater();
View _v = _inflater.inflate(R.layout.capa_grid, null);
RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
_v.setLayoutParams(_lp);
return new ViewHolder(_v);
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
// Ratings one character long or empty get ".0" appended, so "8" shows as "⭐8.0"; longer values
// have a final ".0" stripped, so "8.0" shows as "⭐8" and "7.05" stays "⭐7.05".
if (_data.get(_position).get("rating").toString().length() == 0 || _data.get(_position).get("rating").toString().length() == 1) {
rating.setText("⭐".concat(_data.get(_position).get("rating").toString().replaceAll("\\.0$", "").concat(".0")));
}
else {
rating.setText("⭐".concat(_data.get(_position).get("rating").toString().replaceAll("\\.0$", "")));
}
textview1.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/anropemedium.ttf"), 0);
rating.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/anropemedium.ttf"), 0);
// The anonymous GradientDrawable subclass sets radius, stroke and fill in one chain: the audio
// badge gets a green pill with no stroke, linear14 a dark fill with a 2px white border.
audi.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) { this.setCornerRadius(a); this.setStroke(b, c); this.setColor(d); return this; } }.getIns(90, 0, 0xFFFFFFFF, 0xFF00FF00));
linear14.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b, int c, int d) { this.setCornerRadius(a); this.setStroke(b, c); this.setColor(d); return this; } }.getIns(90, 2, 0xFFFFFFFF, 0xFF0D1418));
textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/outfit.ttf"), 0);
audi.setText(_data.get(_position).get("audio").toString());
// Gson reads JSON numbers into a map as Double, so a total_temporadas of 3 arrives as "3.0" and
// this shows "2020 • 3 Temp"; the ".0" is stripped only from the season part, not from ano.
textview2.setText(_data.get(_position).get("ano").toString().concat(" • ".concat(_data.get(_position).get("total_temporadas").toString().concat(" Temp").replace(".0", ""))));
audi.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/outfit.ttf"), 0);
linear14.setAlpha(0.95f);
_setLoading(capa, "logo_x", _data.get(_position).get("capa").toString());
cardview2.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View _view) {
intent.setClass(getContext().getApplicationContext(), SeriesDetailsActivity.class);
// Stripping ".0" turns a Gson Double such as "12345.0" back into "12345" before it is passed on.
intent.putExtra("idtmdb", _data.get(_position).get("idtmdb").toString().replace(".0", ""));
intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
startActivity(intent);
}
});
}
@Override
public int getItemCount() {
return _data.size();
}
public class ViewHolder extends RecyclerView.ViewHolder  {
public ViewHolder(View v) {
super(v);
}
}
}
/**
 * getContext(this) resolves to this overload and returns the host activity.
 */
public Context getContext(Fragment _v) { return _v.getActivity(); }
public Context getContext(DialogFragment _v) { return _v.getActivity(); }
public Context getContext(Context _v) { return _v; }
private NestedScrollView scroll_explorar;

private LinearLayout linear2;
private LinearLayout linear11;
private RecyclerView recyclerview1;
private LinearLayout linear12;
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

/**
 * One Timer thread runs every scheduled task, so the tasks must switch to the UI thread before
 * they touch views. onDestroy ends it.
 */
private Timer _timer = new Timer();
private TimerTask tim;

/**
 * limite is the total item count requested, not a page offset, and it is cast to long when
 * appended to the URL.
 */
private double limite = 0;
private String url = "";
private String url2 = "";
/**
 * True only while a new scroll load may start; it is set false when a load is sent and set again
 * by the reply.
 */
private boolean verificar = false;
/** Failed requests in a row, which bounds the retries in onErrorResponse. */
private int falhas = 0;
private ArrayList<HashMap<String, Object>> categoria = new ArrayList<>();
private ArrayList<HashMap<String, Object>> series = new ArrayList<>();
private ArrayList<HashMap<String, Object>> resultado = new ArrayList<>();
private Intent intent = new Intent();

@Override
@NonNull
public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
View _v = _inflater.inflate(R.layout.explorar_fragment, _container, false);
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
linear12 = _v.findViewById(R.id.linear12);
recyclerview2 = _v.findViewById(R.id.recyclerview2);
progressbar1 = _v.findViewById(R.id.progressbar1);
textview3 = _v.findViewById(R.id.textview3);
textview2 = _v.findViewById(R.id.textview2);
imageview1 = _v.findViewById(R.id.imageview1);
imageview10 = _v.findViewById(R.id.imageview10);
textview11 = _v.findViewById(R.id.textview11);
imageview11 = _v.findViewById(R.id.imageview11);
text_categoria = _v.findViewById(R.id.text_categoria);
// "cached" holds the series list as JSON under "serie", and "server" holds the base address under
// "serv".
cached = getContext().getSharedPreferences("cached", Activity.MODE_PRIVATE);
list_categoria = new RequestNetwork((Activity)getContext());
server = getContext().getSharedPreferences("server", Activity.MODE_PRIVATE);
imageview1.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View _view) {
// The shared intent field is reused here and in the series grid, so its extras carry over between
// launches.
intent.setClass(getContext().getApplicationContext(), BottomSheetFilterActivity.class);
intent.putExtra("tipo", "Series");
intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
startActivity(intent);
}
});

_list_categoria_request_listener = new RequestNetwork.RequestListener() {
@Override
public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
falhas = 0;
try {
Parcelable recyclerViewState;
// Saving and restoring the layout state around setAdapter keeps the grid near its scroll position
// after the whole list is replaced.
recyclerViewState = recyclerview2.getLayoutManager().onSaveInstanceState();
// Each reply holds the full list up to limite, so it replaces resultado rather than being appended.
resultado = new Gson().fromJson(_param2, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());

recyclerview2.setAdapter(new Recyclerview2Adapter(resultado));
// An empty reply leaves verificar false, so scrolling sends no further request until a category
// tap brings a non-empty reply.
if (resultado.size() == 0) {
verificar = false;
}
else {
verificar = true;
}
recyclerview2.getLayoutManager().onRestoreInstanceState(recyclerViewState);
tim = new TimerTask() {
@Override
public void run() {
// Posted through a view, which also holds when the fragment has left its activity.
progressbar1.post(new Runnable() {
@Override
public void run() {
progressbar1.setVisibility(View.GONE);
recyclerview2.setVisibility(View.VISIBLE);
}
});
}
};
// The progress bar is hidden and the grid shown 500 ms after a successful reply.
_timer.schedule(tim, 500);
}catch(Exception e){
// A reply that fails to parse also stops paging, and the grid shows again.
verificar = false;
progressbar1.setVisibility(View.GONE);
recyclerview2.setVisibility(View.VISIBLE);
}
}
@Override
public void onErrorResponse(String _param1, String _param2) {
// Each error immediately resends url2 with the same listener, at most twice in a row; then the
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
}catch(Exception e){
}
}
};
}

private void initializeLogic() {
// The first view comes from the cached list, so the grid shows content before any network call.
series = new Gson().fromJson(cached.getString("serie", ""), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
progressbar1.setVisibility(View.GONE);
recyclerview2.setLayoutManager(new GridLayoutManager(getContext(), 2));
recyclerview2.setHasFixedSize(true);

recyclerview2.setAdapter(new Recyclerview2Adapter(series));
recyclerview2.setVisibility(View.VISIBLE);
// Starting at 10 with verificar true means the first scroll load asks for 30 items from the list
// endpoint.
limite = 10;
verificar = true;
url = server.getString("serv", "").concat("/xtream/series/listar?limite=");
scroll_explorar.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
@Override
public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
int location2[] = new int[2];
int location3[] = new int[2];
recyclerview2.getLocationOnScreen(location2);
v.getLocationOnScreen(location3);
// Carrega mais itens quando o fim da lista chega perto do fim da área visível
if ((location2[1] + recyclerview2.getHeight() <= location3[1] + v.getHeight() + 300)) {
// The spinner is shown only when verificar lets a new request go.
if (verificar) {
progressbar1.setVisibility(View.VISIBLE);
limite = limite + 20;
list_categoria.startRequestNetwork("GET", url.concat(String.valueOf((long)(limite))), "", _list_categoria_request_listener);
// url2 matches the address just requested, so an error retries exactly that request.
url2 = url.concat(String.valueOf((long)(limite)));
verificar = false;
}
}
}
});
textview3.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/outfit.ttf"), 0);
textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/outfit.ttf"), 0);
HashMap<String, Object> classMap1 = new HashMap<>();
classMap1.put("categoria", "Terror");
categoria.add(classMap1);

HashMap<String, Object> classMap2 = new HashMap<>();
classMap2.put("categoria", "Thriller");
categoria.add(classMap2);

HashMap<String, Object> classMap3 = new HashMap<>();
classMap3.put("categoria", "Acao");
categoria.add(classMap3);

HashMap<String, Object> classMap4 = new HashMap<>();
classMap4.put("categoria", "Animacao");
categoria.add(classMap4);

HashMap<String, Object> classMap5 = new HashMap<>();
classMap5.put("categoria", "Aventura");
categoria.add(classMap5);

HashMap<String, Object> classMap6 = new HashMap<>();
classMap6.put("categoria", "Romance");
categoria.add(classMap6);

HashMap<String, Object> classMap7 = new HashMap<>();
classMap7.put("categoria", "Musica");
categoria.add(classMap7);

HashMap<String, Object> classMap8 = new HashMap<>();
classMap8.put("categoria", "Misterio");
categoria.add(classMap8);

HashMap<String, Object> classMap9 = new HashMap<>();
classMap9.put("categoria", "Drama");
categoria.add(classMap9);

HashMap<String, Object> classMap10 = new HashMap<>();
classMap10.put("categoria", "Crime");
categoria.add(classMap10);

HashMap<String, Object> classMap11 = new HashMap<>();
classMap11.put("categoria", "Documentario");
categoria.add(classMap11);

HashMap<String, Object> classMap12 = new HashMap<>();
classMap12.put("categoria", "Ficcao Cientifica");
categoria.add(classMap12);

HashMap<String, Object> classMap13 = new HashMap<>();
classMap13.put("categoria", "Historia");
categoria.add(classMap13);

HashMap<String, Object> classMap14 = new HashMap<>();
classMap14.put("categoria", "Fantasia");
categoria.add(classMap14);

HashMap<String, Object> classMap15 = new HashMap<>();
classMap15.put("categoria", "Comedia");
categoria.add(classMap15);

HashMap<String, Object> classMap16 = new HashMap<>();
classMap16.put("categoria", "Familia");
categoria.add(classMap16);

HashMap<String, Object> classMap17 = new HashMap<>();
classMap17.put("categoria", "Faroeste");
categoria.add(classMap17);

HashMap<String, Object> classMap18 = new HashMap<>();
classMap18.put("categoria", "Guerra");
categoria.add(classMap18);

// Eighteen categories are added above; with a horizontal grid of two rows they form nine columns.
recyclerview1.setAdapter(new Recyclerview1Adapter(categoria));

recyclerview1.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
recyclerview1.setHasFixedSize(true);
// Nested scrolling is off so that vertical drags reach the outer NestedScrollView, whose listener
// drives paging.
recyclerview1.setNestedScrollingEnabled(false);

recyclerview1.setOverScrollMode(View.OVER_SCROLL_NEVER);
recyclerview1.setHorizontalScrollBarEnabled(false);
}

@Override
public void onDestroy() {
super.onDestroy();
_timer.cancel();
}

/**
 * Turns off both scrollbars on the given view.
 */
public void _removeScrollBar(final View _view) {
_view.setVerticalScrollBarEnabled(false);
_view.setHorizontalScrollBarEnabled(false);
}
}

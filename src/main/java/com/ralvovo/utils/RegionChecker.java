/*
 * Decides whether a Google Maps LatLng falls inside any of six hard-coded closed outlines of
 * latitude/longitude points, using an even-odd ray test. The outlines are built once by the static
 * initializers into private arrays. Every isIn* check rejects a null location first and then reads
 * one array through containsPoint. isInChina ORs all six tests, starting with landBorder.
 * isInMainlandChina takes that result and then drops points that fall in hongKongPolygon,
 * taiwanPolygon or macauPolygon. The shown methods never reassign or write into the arrays after
 * class loading, so the checks can be called in any order and any number of times.
 */
package com.ralvovo.utils;

import com.google.android.gms.maps.model.LatLng;


/**
 * Every member is static and the class holds no instance state, so callers use
 * RegionChecker.isInChina(...) and RegionChecker.isInMainlandChina(...) directly. Those two are
 * the only public entry points; everything else is a private helper or a private outline array
 * that feeds containsPoint.
 */
public class RegionChecker {

  /**
   * These initializers run in textual order when the class is first loaded, and each field gets
   * the array its create method returns. containsPoint only joins each entry to the next one, so
   * every outline must repeat its first point as its last to close the shape. All six create
   * methods do this; an outline added without the repeat would lose its closing edge without any
   * error.
   */
  private static GeoPoint[] landBorder = createLandBorderPolygon();
  /**
   * zhoushanPolygon and hainanPolygon only ever widen isInChina. isInMainlandChina keeps their
   * hits, because it excludes just the hongKongPolygon, taiwanPolygon and macauPolygon outlines.
   */
  private static GeoPoint[] zhoushanPolygon = createZhoushanPolygon();
  private static GeoPoint[] hainanPolygon = createHainanPolygon();
  /**
   * hongKongPolygon, macauPolygon and taiwanPolygon each have two roles: a hit makes isInChina
   * true, and the same hit makes isInMainlandChina false. Changing one of these outlines therefore
   * moves points in or out of both public answers at once.
   */
  private static GeoPoint[] hongKongPolygon = createHongKongPolygon();
  private static GeoPoint[] macauPolygon = createMacauPolygon();
  private static GeoPoint[] taiwanPolygon = createTaiwanPolygon();

  /**
   * A triangle: three distinct vertices plus a repeat of the first, which gives containsPoint
   * three edges to test. Because the closing point is written out explicitly, removing it would
   * silently drop the third edge and turn the triangle into an open path. That would make
   * locations near that side test outside.
   */
  private static GeoPoint[] createZhoushanPolygon() {
    return new GeoPoint[]{new GeoPoint(31.80054F, 121.2039F),
            new GeoPoint(31.49972F, 121.8736F),
            new GeoPoint(31.53111F, 121.5464F),
            new GeoPoint(31.80054F, 121.2039F)};
  }

  /**
   * Points are listed in boundary order, with the first repeated at the end. The order matters
   * because containsPoint joins each point only to its successor. Swapping two entries would
   * create edges that cut across the shape and change which locations count as inside, even though
   * every vertex is still present.
   */
  private static GeoPoint[] createHainanPolygon() {
    return new GeoPoint[]{new GeoPoint(19.52888F, 110.855F),
            new GeoPoint(19.16761F, 110.4832F),
            new GeoPoint(18.80083F, 110.5255F),
            new GeoPoint(18.3852F, 110.0503F),
            new GeoPoint(18.39152F, 109.7594F),
            new GeoPoint(18.19777F, 109.7036F),
            new GeoPoint(18.50562F, 108.6871F),
            new GeoPoint(19.28028F, 108.6283F),
            new GeoPoint(19.76F, 109.2939F),
            new GeoPoint(19.7236F, 109.1653F),
            new GeoPoint(19.89972F, 109.2572F),
            new GeoPoint(19.82861F, 109.4658F),
            new GeoPoint(19.99389F, 109.6108F),
            new GeoPoint(20.13361F, 110.6655F),
            new GeoPoint(19.97861F, 110.9425F),
            new GeoPoint(19.63829F, 111.0215F),
            new GeoPoint(19.52888F, 110.855F)};
  }

  /**
   * A location can lie inside both this outline and landBorder. In that case isInChina is already
   * true through landBorder alone, yet isInMainlandChina still returns false because of this
   * outline. Where the two overlap, this outline therefore decides the mainland answer, and
   * editing its points shifts that result without affecting isInChina.
   */
  private static GeoPoint[] createHongKongPolygon() {
    return new GeoPoint[]{new GeoPoint(22.25F, 114.50441F),
            new GeoPoint(22.368126F, 114.50444F),
            new GeoPoint(22.466005F, 114.45971F),
            new GeoPoint(22.542255F, 114.45996F),
            new GeoPoint(22.55932F, 114.43885F),
            new GeoPoint(22.565207F, 114.344185F),
            new GeoPoint(22.562672F, 114.280815F),
            new GeoPoint(22.550432F, 114.24778F),
            new GeoPoint(22.541094F, 114.23236F),
            new GeoPoint(22.551983F, 114.22396F),
            new GeoPoint(22.55454F, 114.20534F),
            new GeoPoint(22.55111F, 114.18587F),
            new GeoPoint(22.556936F, 114.18191F),
            new GeoPoint(22.556282F, 114.16887F),
            new GeoPoint(22.559055F, 114.16621F),
            new GeoPoint(22.552294F, 114.161674F),
            new GeoPoint(22.552044F, 114.157104F),
            new GeoPoint(22.538902F, 114.15341F),
            new GeoPoint(22.539154F, 114.13578F),
            new GeoPoint(22.537292F, 114.134F),
            new GeoPoint(22.536818F, 114.13061F),
            new GeoPoint(22.528929F, 114.12096F),
            new GeoPoint(22.526709F, 114.11662F),
            new GeoPoint(22.530317F, 114.11336F),
            new GeoPoint(22.531307F, 114.102974F),
            new GeoPoint(22.533964F, 114.09808F),
            new GeoPoint(22.533438F, 114.09372F),
            new GeoPoint(22.529642F, 114.0907F),
            new GeoPoint(22.527056F, 114.08349F),
            new GeoPoint(22.51556F, 114.07732F),
            new GeoPoint(22.513721F, 114.068985F),
            new GeoPoint(22.509941F, 114.064095F),
            new GeoPoint(22.502447F, 114.06182F),
            new GeoPoint(22.499512F, 114.057045F),
            new GeoPoint(22.505013F, 114.02876F),
            new GeoPoint(22.49772F, 114.01754F),
            new GeoPoint(22.507647F, 114.00006F),
            new GeoPoint(22.469372F, 113.95266F),
            new GeoPoint(22.425797F, 113.873985F),
            new GeoPoint(22.330315F, 113.87396F),
            new GeoPoint(22.270159F, 113.852295F),
            new GeoPoint(22.264793F, 113.843925F),
            new GeoPoint(22.21418F, 113.82209F),
            new GeoPoint(22.180962F, 113.83732F),
            new GeoPoint(22.13956F, 113.90136F),
            new GeoPoint(22.133772F, 113.927185F),
            new GeoPoint(22.145533F, 113.94437F),
            new GeoPoint(22.145697F, 114.24078F),
            new GeoPoint(22.13594F, 114.2593F),
            new GeoPoint(22.145718F, 114.288765F),
            new GeoPoint(22.145699F, 114.504395F),
            new GeoPoint(22.25F, 114.50441F)};
  }

  /**
   * Like every create method, this builds a new array on each call. Only the static initializer
   * calls it, so a single shared copy lives in macauPolygon for the life of the class. The first
   * point is repeated last to close the shape for containsPoint.
   */
  private static GeoPoint[] createMacauPolygon() {
    return new GeoPoint[]{new GeoPoint(22.200405F, 113.57683F),
            new GeoPoint(22.2109F, 113.56521F),
            new GeoPoint(22.214325F, 113.54938F),
            new GeoPoint(22.21355F, 113.54297F),
            new GeoPoint(22.209854F, 113.534004F),
            new GeoPoint(22.20602F, 113.5348F),
            new GeoPoint(22.19861F, 113.53804F),
            new GeoPoint(22.18447F, 113.533295F),
            new GeoPoint(22.178364F, 113.53281F),
            new GeoPoint(22.1541F, 113.54207F),
            new GeoPoint(22.14137F, 113.55406F),
            new GeoPoint(22.109867F, 113.55375F),
            new GeoPoint(22.1023F, 113.5599F),
            new GeoPoint(22.102436F, 113.570915F),
            new GeoPoint(22.10839F, 113.58757F),
            new GeoPoint(22.118336F, 113.60148F),
            new GeoPoint(22.130922F, 113.60988F),
            new GeoPoint(22.14244F, 113.60872F),
            new GeoPoint(22.178629F, 113.59304F),
            new GeoPoint(22.200405F, 113.57683F)};
  }

  /**
   * This is the largest outline, and isInChina tests it first, so a location inside it returns
   * true there without running any of the other five tests. containsPoint costs time linear in the
   * point count, so this outline dominates each check. Its longitudes stay between about 73 and
   * 135 degrees, well clear of ±180. That matters because containsPoint compares raw degree values
   * as flat coordinates with no wrap-around.
   */
  private static GeoPoint[] createLandBorderPolygon() {
    return new GeoPoint[]{new GeoPoint(27.32083F, 88.91693F),
            new GeoPoint(27.54243F, 88.76464F),
            new GeoPoint(28.00805F, 88.83575F),
            new GeoPoint(28.1168F, 88.62435F),
            new GeoPoint(27.86605F, 88.14279F),
            new GeoPoint(27.82305F, 87.19275F),
            new GeoPoint(28.11166F, 86.69527F),
            new GeoPoint(27.90888F, 86.45137F),
            new GeoPoint(28.15805F, 86.19769F),
            new GeoPoint(27.88625F, 86.0054F),
            new GeoPoint(28.27916F, 85.72137F),
            new GeoPoint(28.30666F, 85.11095F),
            new GeoPoint(28.59104F, 85.19518F),
            new GeoPoint(28.54444F, 84.84665F),
            new GeoPoint(28.73402F, 84.48623F),
            new GeoPoint(29.26097F, 84.11651F),
            new GeoPoint(29.18902F, 83.5479F),
            new GeoPoint(29.63166F, 83.19109F),
            new GeoPoint(30.06923F, 82.17525F),
            new GeoPoint(30.33444F, 82.11123F),
            new GeoPoint(30.385F, 81.42623F),
            new GeoPoint(30.01194F, 81.23221F),
            new GeoPoint(30.20435F, 81.02536F),
            new GeoPoint(30.57552F, 80.207F),
            new GeoPoint(30.73374F, 80.25423F),
            new GeoPoint(30.96583F, 79.86304F),
            new GeoPoint(30.95708F, 79.55429F),
            new GeoPoint(31.43729F, 79.08082F),
            new GeoPoint(31.30895F, 78.76825F),
            new GeoPoint(31.96847F, 78.77075F),
            new GeoPoint(32.24304F, 78.47594F),
            new GeoPoint(32.5561F, 78.40595F),
            new GeoPoint(32.63902F, 78.74623F),
            new GeoPoint(32.35083F, 78.9711F),
            new GeoPoint(32.75666F, 79.52874F),
            new GeoPoint(33.09944F, 79.37511F),
            new GeoPoint(33.42863F, 78.93623F),
            new GeoPoint(33.52041F, 78.81387F),
            new GeoPoint(34.06833F, 78.73581F),
            new GeoPoint(34.35001F, 78.98535F),
            new GeoPoint(34.6118F, 78.33707F),
            new GeoPoint(35.28069F, 78.02305F),
            new GeoPoint(35.49902F, 78.0718F),
            new GeoPoint(35.50133F, 77.82393F),
            new GeoPoint(35.6125F, 76.89526F),
            new GeoPoint(35.90665F, 76.55304F),
            new GeoPoint(35.81458F, 76.18061F),
            new GeoPoint(36.07082F, 75.92887F),
            new GeoPoint(36.23751F, 76.04166F),
            new GeoPoint(36.66343F, 75.85984F),
            new GeoPoint(36.73169F, 75.45179F),
            new GeoPoint(36.91156F, 75.39902F),
            new GeoPoint(36.99719F, 75.14787F),
            new GeoPoint(37.02782F, 74.56543F),
            new GeoPoint(37.17F, 74.39089F),
            new GeoPoint(37.23733F, 74.91574F),
            new GeoPoint(37.40659F, 75.18748F),
            new GeoPoint(37.65243F, 74.9036F),
            new GeoPoint(38.47256F, 74.85442F),
            new GeoPoint(38.67438F, 74.35471F),
            new GeoPoint(38.61271F, 73.81401F),
            new GeoPoint(38.88653F, 73.70818F),
            new GeoPoint(38.97256F, 73.85235F),
            new GeoPoint(39.23569F, 73.62005F),
            new GeoPoint(39.45483F, 73.65569F),
            new GeoPoint(39.59965F, 73.95471F),
            new GeoPoint(39.76896F, 73.8429F),
            new GeoPoint(40.04202F, 73.99096F),
            new GeoPoint(40.32792F, 74.88089F),
            new GeoPoint(40.51723F, 74.8588F),
            new GeoPoint(40.45042F, 75.23394F),
            new GeoPoint(40.64452F, 75.58284F),
            new GeoPoint(40.298F, 75.70374F),
            new GeoPoint(40.35324F, 76.3344F),
            new GeoPoint(41.01258F, 76.87067F),
            new GeoPoint(41.04079F, 78.08083F),
            new GeoPoint(41.39286F, 78.39554F),
            new GeoPoint(42.03954F, 80.24513F),
            new GeoPoint(42.19622F, 80.23402F),
            new GeoPoint(42.63245F, 80.15804F),
            new GeoPoint(42.81565F, 80.25796F),
            new GeoPoint(42.88545F, 80.57226F),
            new GeoPoint(43.02906F, 80.38405F),
            new GeoPoint(43.1683F, 80.81526F),
            new GeoPoint(44.11378F, 80.36887F),
            new GeoPoint(44.6358F, 80.38499F),
            new GeoPoint(44.73408F, 80.51589F),
            new GeoPoint(44.90282F, 79.87106F),
            new GeoPoint(45.3497F, 81.67928F),
            new GeoPoint(45.15748F, 81.94803F),
            new GeoPoint(45.13303F, 82.56638F),
            new GeoPoint(45.43581F, 82.64624F),
            new GeoPoint(45.5831F, 82.32179F),
            new GeoPoint(47.20061F, 83.03443F),
            new GeoPoint(46.97332F, 83.93026F),
            new GeoPoint(46.99361F, 84.67804F),
            new GeoPoint(46.8277F, 84.80318F),
            new GeoPoint(47.0591F, 85.52257F),
            new GeoPoint(47.26221F, 85.70139F),
            new GeoPoint(47.93721F, 85.53707F),
            new GeoPoint(48.39333F, 85.76596F),
            new GeoPoint(48.54277F, 86.59791F),
            new GeoPoint(49.1102F, 86.87602F),
            new GeoPoint(49.09262F, 87.34821F),
            new GeoPoint(49.17295F, 87.8407F),
            new GeoPoint(48.98304F, 87.89291F),
            new GeoPoint(48.88103F, 87.7611F),
            new GeoPoint(48.73499F, 88.05942F),
            new GeoPoint(48.56541F, 87.99194F),
            new GeoPoint(48.40582F, 88.51679F),
            new GeoPoint(48.21193F, 88.61179F),
            new GeoPoint(47.99374F, 89.08514F),
            new GeoPoint(47.88791F, 90.07096F),
            new GeoPoint(46.95221F, 90.9136F),
            new GeoPoint(46.57735F, 91.07027F),
            new GeoPoint(46.29694F, 90.92151F),
            new GeoPoint(46.01735F, 91.02651F),
            new GeoPoint(45.57972F, 90.68193F),
            new GeoPoint(45.25305F, 90.89694F),
            new GeoPoint(45.07729F, 91.56088F),
            new GeoPoint(44.95721F, 93.5547F),
            new GeoPoint(44.35499F, 94.71735F),
            new GeoPoint(44.29416F, 95.41061F),
            new GeoPoint(44.01937F, 95.34109F),
            new GeoPoint(43.99311F, 95.53339F),
            new GeoPoint(43.28388F, 95.87901F),
            new GeoPoint(42.73499F, 96.38206F),
            new GeoPoint(42.79583F, 97.1654F),
            new GeoPoint(42.57194F, 99.51012F),
            new GeoPoint(42.67707F, 100.8425F),
            new GeoPoint(42.50972F, 101.8147F),
            new GeoPoint(42.23333F, 102.0772F),
            new GeoPoint(41.88721F, 103.4164F),
            new GeoPoint(41.87721F, 104.5267F),
            new GeoPoint(41.67068F, 104.5237F),
            new GeoPoint(41.58666F, 105.0065F),
            new GeoPoint(42.46624F, 107.4758F),
            new GeoPoint(42.42999F, 109.3107F),
            new GeoPoint(42.64576F, 110.1064F),
            new GeoPoint(43.31694F, 110.9897F),
            new GeoPoint(43.69221F, 111.9583F),
            new GeoPoint(44.37527F, 111.4214F),
            new GeoPoint(45.04944F, 111.873F),
            new GeoPoint(45.08055F, 112.4272F),
            new GeoPoint(44.8461F, 112.853F),
            new GeoPoint(44.74527F, 113.638F),
            new GeoPoint(45.38943F, 114.5453F),
            new GeoPoint(45.4586F, 115.7019F),
            new GeoPoint(45.72193F, 116.2104F),
            new GeoPoint(46.29583F, 116.5855F),
            new GeoPoint(46.41888F, 117.3755F),
            new GeoPoint(46.57069F, 117.425F),
            new GeoPoint(46.53645F, 117.8455F),
            new GeoPoint(46.73638F, 118.3147F),
            new GeoPoint(46.59895F, 119.7068F),
            new GeoPoint(46.71513F, 119.9315F),
            new GeoPoint(46.90221F, 119.9225F),
            new GeoPoint(47.66499F, 119.125F),
            new GeoPoint(47.99475F, 118.5393F),
            new GeoPoint(48.01125F, 117.8046F),
            new GeoPoint(47.65741F, 117.3827F),
            new GeoPoint(47.88805F, 116.8747F),
            new GeoPoint(47.87819F, 116.2624F),
            new GeoPoint(47.69186F, 115.9231F),
            new GeoPoint(47.91749F, 115.5944F),
            new GeoPoint(48.14353F, 115.5491F),
            new GeoPoint(48.25249F, 115.8358F),
            new GeoPoint(48.52055F, 115.8111F),
            new GeoPoint(49.83047F, 116.7114F),
            new GeoPoint(49.52058F, 117.8747F),
            new GeoPoint(49.92263F, 118.5746F),
            new GeoPoint(50.09631F, 119.321F),
            new GeoPoint(50.33028F, 119.36F),
            new GeoPoint(50.39027F, 119.1386F),
            new GeoPoint(51.62083F, 120.0641F),
            new GeoPoint(52.115F, 120.7767F),
            new GeoPoint(52.34423F, 120.6259F),
            new GeoPoint(52.54267F, 120.7122F),
            new GeoPoint(52.58805F, 120.0819F),
            new GeoPoint(52.76819F, 120.0314F),
            new GeoPoint(53.26374F, 120.8307F),
            new GeoPoint(53.54361F, 123.6147F),
            new GeoPoint(53.18832F, 124.4933F),
            new GeoPoint(53.05027F, 125.62F),
            new GeoPoint(52.8752F, 125.6573F),
            new GeoPoint(52.75722F, 126.0968F),
            new GeoPoint(52.5761F, 125.9943F),
            new GeoPoint(52.12694F, 126.555F),
            new GeoPoint(51.99437F, 126.4412F),
            new GeoPoint(51.38138F, 126.9139F),
            new GeoPoint(51.26555F, 126.8176F),
            new GeoPoint(51.31923F, 126.9689F),
            new GeoPoint(51.05825F, 126.9331F),
            new GeoPoint(50.74138F, 127.2919F),
            new GeoPoint(50.31472F, 127.334F),
            new GeoPoint(50.20856F, 127.5861F),
            new GeoPoint(49.80588F, 127.515F),
            new GeoPoint(49.58665F, 127.838F),
            new GeoPoint(49.58443F, 128.7119F),
            new GeoPoint(49.34676F, 129.1118F),
            new GeoPoint(49.4158F, 129.4902F),
            new GeoPoint(48.86464F, 130.2246F),
            new GeoPoint(48.86041F, 130.674F),
            new GeoPoint(48.60576F, 130.5236F),
            new GeoPoint(48.3268F, 130.824F),
            new GeoPoint(48.10839F, 130.6598F),
            new GeoPoint(47.68721F, 130.9922F),
            new GeoPoint(47.71027F, 132.5211F),
            new GeoPoint(48.09888F, 133.0827F),
            new GeoPoint(48.06888F, 133.4843F),
            new GeoPoint(48.39112F, 134.4153F),
            new GeoPoint(48.26713F, 134.7408F),
            new GeoPoint(47.99207F, 134.5576F),
            new GeoPoint(47.70027F, 134.7608F),
            new GeoPoint(47.32333F, 134.1825F),
            new GeoPoint(46.64017F, 133.9977F),
            new GeoPoint(46.47888F, 133.8472F),
            new GeoPoint(46.25363F, 133.9016F),
            new GeoPoint(45.82347F, 133.4761F),
            new GeoPoint(45.62458F, 133.4702F),
            new GeoPoint(45.45083F, 133.1491F),
            new GeoPoint(45.05694F, 133.0253F),
            new GeoPoint(45.34582F, 131.8684F),
            new GeoPoint(44.97388F, 131.4691F),
            new GeoPoint(44.83649F, 130.953F),
            new GeoPoint(44.05193F, 131.298F),
            new GeoPoint(43.53624F, 131.1912F),
            new GeoPoint(43.38958F, 131.3104F),
            new GeoPoint(42.91645F, 131.1285F),
            new GeoPoint(42.74485F, 130.4327F),
            new GeoPoint(42.42186F, 130.6044F),
            new GeoPoint(42.71416F, 130.2468F),
            new GeoPoint(42.88794F, 130.2514F),
            new GeoPoint(43.00457F, 129.9046F),
            new GeoPoint(42.43582F, 129.6955F),
            new GeoPoint(42.44624F, 129.3493F),
            new GeoPoint(42.02736F, 128.9269F),
            new GeoPoint(42.00124F, 128.0566F),
            new GeoPoint(41.58284F, 128.3002F),
            new GeoPoint(41.38124F, 128.1529F),
            new GeoPoint(41.47249F, 127.2708F),
            new GeoPoint(41.79222F, 126.9047F),
            new GeoPoint(41.61176F, 126.5661F),
            new GeoPoint(40.89694F, 126.0118F),
            new GeoPoint(40.47037F, 124.8851F),
            new GeoPoint(40.09362F, 124.3736F),
            new GeoPoint(39.82777F, 124.128F),
            new GeoPoint(39.8143F, 123.2422F),
            new GeoPoint(39.67388F, 123.2167F),
            new GeoPoint(38.99638F, 121.648F),
            new GeoPoint(38.8611F, 121.6982F),
            new GeoPoint(38.71909F, 121.1873F),
            new GeoPoint(38.91221F, 121.0887F),
            new GeoPoint(39.09013F, 121.6794F),
            new GeoPoint(39.2186F, 121.5994F),
            new GeoPoint(39.35166F, 121.7511F),
            new GeoPoint(39.52847F, 121.2283F),
            new GeoPoint(39.62322F, 121.533F),
            new GeoPoint(39.81138F, 121.4683F),
            new GeoPoint(40.00305F, 121.881F),
            new GeoPoint(40.50562F, 122.2987F),
            new GeoPoint(40.73874F, 122.0521F),
            new GeoPoint(40.92194F, 121.1775F),
            new GeoPoint(40.1961F, 120.4468F),
            new GeoPoint(39.87242F, 119.5264F),
            new GeoPoint(39.15693F, 118.9715F),
            new GeoPoint(39.04083F, 118.3273F),
            new GeoPoint(39.19846F, 117.889F),
            new GeoPoint(38.67555F, 117.5364F),
            new GeoPoint(38.38666F, 117.6722F),
            new GeoPoint(38.16721F, 118.0281F),
            new GeoPoint(38.1529F, 118.8378F),
            new GeoPoint(37.87832F, 119.0355F),
            new GeoPoint(37.30054F, 118.9566F),
            new GeoPoint(37.14361F, 119.2328F),
            new GeoPoint(37.15138F, 119.7672F),
            new GeoPoint(37.35228F, 119.8529F),
            new GeoPoint(37.83499F, 120.7371F),
            new GeoPoint(37.42458F, 121.58F),
            new GeoPoint(37.55256F, 122.1282F),
            new GeoPoint(37.41833F, 122.1814F),
            new GeoPoint(37.39624F, 122.5586F),
            new GeoPoint(37.20999F, 122.5972F),
            new GeoPoint(37.02583F, 122.4005F),
            new GeoPoint(37.01978F, 122.5392F),
            new GeoPoint(36.89361F, 122.5047F),
            new GeoPoint(36.84298F, 122.1923F),
            new GeoPoint(37.00027F, 121.9566F),
            new GeoPoint(36.75889F, 121.5944F),
            new GeoPoint(36.61666F, 120.7764F),
            new GeoPoint(36.52638F, 120.96F),
            new GeoPoint(36.37582F, 120.8753F),
            new GeoPoint(36.42277F, 120.7062F),
            new GeoPoint(36.14075F, 120.6956F),
            new GeoPoint(36.0419F, 120.3436F),
            new GeoPoint(36.26345F, 120.3078F),
            new GeoPoint(36.19998F, 120.0889F),
            new GeoPoint(35.95943F, 120.2378F),
            new GeoPoint(35.57893F, 119.6475F),
            new GeoPoint(34.88499F, 119.1761F),
            new GeoPoint(34.31145F, 120.2487F),
            new GeoPoint(32.97499F, 120.8858F),
            new GeoPoint(32.63889F, 120.8375F),
            new GeoPoint(32.42958F, 121.3348F),
            new GeoPoint(32.11333F, 121.4412F),
            new GeoPoint(32.02166F, 121.7066F),
            new GeoPoint(31.67833F, 121.8275F),
            new GeoPoint(31.86639F, 120.9444F),
            new GeoPoint(32.09361F, 120.6019F),
            new GeoPoint(31.94555F, 120.099F),
            new GeoPoint(32.30638F, 119.8267F),
            new GeoPoint(32.26277F, 119.6317F),
            new GeoPoint(31.90388F, 120.1364F),
            new GeoPoint(31.98833F, 120.7026F),
            new GeoPoint(31.81944F, 120.7196F),
            new GeoPoint(31.30889F, 121.6681F),
            new GeoPoint(30.97986F, 121.8828F),
            new GeoPoint(30.85305F, 121.8469F),
            new GeoPoint(30.56889F, 120.9915F),
            new GeoPoint(30.33555F, 120.8144F),
            new GeoPoint(30.39298F, 120.4586F),
            new GeoPoint(30.19694F, 120.15F),
            new GeoPoint(30.31027F, 120.5082F),
            new GeoPoint(30.06465F, 120.7916F),
            new GeoPoint(30.30458F, 121.2808F),
            new GeoPoint(29.96305F, 121.6778F),
            new GeoPoint(29.88211F, 122.1196F),
            new GeoPoint(29.51167F, 121.4483F),
            new GeoPoint(29.58916F, 121.9744F),
            new GeoPoint(29.19527F, 121.9336F),
            new GeoPoint(29.18388F, 121.8119F),
            new GeoPoint(29.37236F, 121.7969F),
            new GeoPoint(29.19729F, 121.7444F),
            new GeoPoint(29.29111F, 121.5611F),
            new GeoPoint(29.1634F, 121.4135F),
            new GeoPoint(29.02194F, 121.6914F),
            new GeoPoint(28.9359F, 121.4908F),
            new GeoPoint(28.72798F, 121.6113F),
            new GeoPoint(28.84215F, 121.1464F),
            new GeoPoint(28.66993F, 121.4844F),
            new GeoPoint(28.34722F, 121.6417F),
            new GeoPoint(28.13889F, 121.3419F),
            new GeoPoint(28.38277F, 121.1651F),
            new GeoPoint(27.98222F, 120.9353F),
            new GeoPoint(28.07944F, 120.5908F),
            new GeoPoint(27.87229F, 120.84F),
            new GeoPoint(27.59319F, 120.5812F),
            new GeoPoint(27.45083F, 120.6655F),
            new GeoPoint(27.20777F, 120.5075F),
            new GeoPoint(27.28278F, 120.1896F),
            new GeoPoint(27.14764F, 120.4211F),
            new GeoPoint(26.89805F, 120.0332F),
            new GeoPoint(26.64465F, 120.128F),
            new GeoPoint(26.51778F, 119.8603F),
            new GeoPoint(26.78823F, 120.0733F),
            new GeoPoint(26.64888F, 119.8668F),
            new GeoPoint(26.79611F, 119.7879F),
            new GeoPoint(26.75625F, 119.5503F),
            new GeoPoint(26.44222F, 119.8204F),
            new GeoPoint(26.47388F, 119.5775F),
            new GeoPoint(26.33861F, 119.658F),
            new GeoPoint(26.36777F, 119.9489F),
            new GeoPoint(25.99694F, 119.4253F),
            new GeoPoint(26.14041F, 119.0975F),
            new GeoPoint(25.93788F, 119.354F),
            new GeoPoint(25.99069F, 119.7058F),
            new GeoPoint(25.67996F, 119.5807F),
            new GeoPoint(25.68222F, 119.4522F),
            new GeoPoint(25.35333F, 119.6454F),
            new GeoPoint(25.60649F, 119.3149F),
            new GeoPoint(25.42097F, 119.1053F),
            new GeoPoint(25.25319F, 119.3526F),
            new GeoPoint(25.17208F, 119.2726F),
            new GeoPoint(25.2426F, 118.8749F),
            new GeoPoint(24.97194F, 118.9866F),
            new GeoPoint(24.88291F, 118.5729F),
            new GeoPoint(24.75673F, 118.7631F),
            new GeoPoint(24.52861F, 118.5953F),
            new GeoPoint(24.53638F, 118.2397F),
            new GeoPoint(24.68194F, 118.1688F),
            new GeoPoint(24.44024F, 118.0199F),
            new GeoPoint(24.46019F, 117.7947F),
            new GeoPoint(24.25875F, 118.1237F),
            new GeoPoint(23.62437F, 117.1957F),
            new GeoPoint(23.65919F, 116.9179F),
            new GeoPoint(23.355F, 116.7603F),
            new GeoPoint(23.42024F, 116.5322F),
            new GeoPoint(23.23666F, 116.7871F),
            new GeoPoint(23.21083F, 116.5139F),
            new GeoPoint(22.93902F, 116.4817F),
            new GeoPoint(22.73916F, 115.7978F),
            new GeoPoint(22.88416F, 115.6403F),
            new GeoPoint(22.65889F, 115.5367F),
            new GeoPoint(22.80833F, 115.1614F),
            new GeoPoint(22.70277F, 114.8889F),
            new GeoPoint(22.53305F, 114.8722F),
            new GeoPoint(22.64027F, 114.718F),
            new GeoPoint(22.81402F, 114.7782F),
            new GeoPoint(22.69972F, 114.5208F),
            new GeoPoint(22.50423F, 114.6136F),
            new GeoPoint(22.55004F, 114.2223F),
            new GeoPoint(22.42993F, 114.3885F),
            new GeoPoint(22.26056F, 114.2961F),
            new GeoPoint(22.36736F, 113.9056F),
            new GeoPoint(22.50874F, 114.0337F),
            new GeoPoint(22.47444F, 113.8608F),
            new GeoPoint(22.83458F, 113.606F),
            new GeoPoint(23.05027F, 113.5253F),
            new GeoPoint(23.11724F, 113.8219F),
            new GeoPoint(23.05083F, 113.4793F),
            new GeoPoint(22.87986F, 113.3629F),
            new GeoPoint(22.54944F, 113.5648F),
            new GeoPoint(22.18701F, 113.5527F),
            new GeoPoint(22.56701F, 113.1687F),
            new GeoPoint(22.17965F, 113.3868F),
            new GeoPoint(22.04069F, 113.2226F),
            new GeoPoint(22.20485F, 113.0848F),
            new GeoPoint(21.8693F, 112.94F),
            new GeoPoint(21.96472F, 112.824F),
            new GeoPoint(21.70139F, 112.2819F),
            new GeoPoint(21.91611F, 111.8921F),
            new GeoPoint(21.75139F, 111.9669F),
            new GeoPoint(21.77819F, 111.6762F),
            new GeoPoint(21.61264F, 111.7832F),
            new GeoPoint(21.5268F, 111.644F),
            new GeoPoint(21.52528F, 111.0285F),
            new GeoPoint(21.21138F, 110.5328F),
            new GeoPoint(21.37322F, 110.3944F),
            new GeoPoint(20.84381F, 110.1594F),
            new GeoPoint(20.84083F, 110.3755F),
            new GeoPoint(20.64F, 110.3239F),
            new GeoPoint(20.48618F, 110.5274F),
            new GeoPoint(20.24611F, 110.2789F),
            new GeoPoint(20.2336F, 109.9244F),
            new GeoPoint(20.4318F, 110.0069F),
            new GeoPoint(20.92416F, 109.6629F),
            new GeoPoint(21.44694F, 109.9411F),
            new GeoPoint(21.50569F, 109.6605F),
            new GeoPoint(21.72333F, 109.5733F),
            new GeoPoint(21.49499F, 109.5344F),
            new GeoPoint(21.39666F, 109.1428F),
            new GeoPoint(21.58305F, 109.1375F),
            new GeoPoint(21.61611F, 108.911F),
            new GeoPoint(21.79889F, 108.8702F),
            new GeoPoint(21.59888F, 108.7403F),
            new GeoPoint(21.93562F, 108.4692F),
            new GeoPoint(21.59014F, 108.5125F),
            new GeoPoint(21.68999F, 108.3336F),
            new GeoPoint(21.51444F, 108.2447F),
            new GeoPoint(21.54241F, 107.99F),
            new GeoPoint(21.66694F, 107.7831F),
            new GeoPoint(21.60526F, 107.3627F),
            new GeoPoint(22.03083F, 106.6933F),
            new GeoPoint(22.45682F, 106.5517F),
            new GeoPoint(22.76389F, 106.7875F),
            new GeoPoint(22.86694F, 106.7029F),
            new GeoPoint(22.91253F, 105.8771F),
            new GeoPoint(23.32416F, 105.3587F),
            new GeoPoint(23.18027F, 104.9075F),
            new GeoPoint(22.81805F, 104.7319F),
            new GeoPoint(22.6875F, 104.3747F),
            new GeoPoint(22.79812F, 104.1113F),
            new GeoPoint(22.50387F, 103.9687F),
            new GeoPoint(22.78287F, 103.6538F),
            new GeoPoint(22.58436F, 103.5224F),
            new GeoPoint(22.79451F, 103.3337F),
            new GeoPoint(22.43652F, 103.0304F),
            new GeoPoint(22.77187F, 102.4744F),
            new GeoPoint(22.39629F, 102.1407F),
            new GeoPoint(22.49777F, 101.7415F),
            new GeoPoint(22.20916F, 101.5744F),
            new GeoPoint(21.83444F, 101.7653F),
            new GeoPoint(21.14451F, 101.786F),
            new GeoPoint(21.17687F, 101.2919F),
            new GeoPoint(21.57264F, 101.1482F),
            new GeoPoint(21.76903F, 101.099F),
            new GeoPoint(21.47694F, 100.6397F),
            new GeoPoint(21.43546F, 100.2057F),
            new GeoPoint(21.72555F, 99.97763F),
            new GeoPoint(22.05018F, 99.95741F),
            new GeoPoint(22.15592F, 99.16785F),
            new GeoPoint(22.93659F, 99.56484F),
            new GeoPoint(23.08204F, 99.5113F),
            new GeoPoint(23.18916F, 98.92747F),
            new GeoPoint(23.97076F, 98.67991F),
            new GeoPoint(24.16007F, 98.89073F),
            new GeoPoint(23.92999F, 97.54762F),
            new GeoPoint(24.26055F, 97.7593F),
            new GeoPoint(24.47666F, 97.54305F),
            new GeoPoint(24.73992F, 97.55255F),
            new GeoPoint(25.61527F, 98.19109F),
            new GeoPoint(25.56944F, 98.36137F),
            new GeoPoint(25.85597F, 98.7104F),
            new GeoPoint(26.12527F, 98.56944F),
            new GeoPoint(26.18472F, 98.73109F),
            new GeoPoint(26.79166F, 98.77777F),
            new GeoPoint(27.52972F, 98.69699F),
            new GeoPoint(27.6725F, 98.45888F),
            new GeoPoint(27.54014F, 98.31992F),
            new GeoPoint(28.14889F, 98.14499F),
            new GeoPoint(28.54652F, 97.55887F),
            new GeoPoint(28.22277F, 97.34888F),
            new GeoPoint(28.46749F, 96.65387F),
            new GeoPoint(28.35111F, 96.40193F),
            new GeoPoint(28.525F, 96.34027F),
            new GeoPoint(28.79569F, 96.61373F),
            new GeoPoint(29.05666F, 96.47083F),
            new GeoPoint(28.90138F, 96.17532F),
            new GeoPoint(29.05972F, 96.14888F),
            new GeoPoint(29.25757F, 96.39172F),
            new GeoPoint(29.46444F, 96.08315F),
            new GeoPoint(29.03527F, 95.38777F),
            new GeoPoint(29.33346F, 94.64751F),
            new GeoPoint(29.07348F, 94.23456F),
            new GeoPoint(28.6692F, 93.96172F),
            new GeoPoint(28.61876F, 93.35194F),
            new GeoPoint(28.3193F, 93.22205F),
            new GeoPoint(28.1419F, 92.71044F),
            new GeoPoint(27.86194F, 92.54498F),
            new GeoPoint(27.76472F, 91.65776F),
            new GeoPoint(27.945F, 91.66277F),
            new GeoPoint(28.08111F, 91.30138F),
            new GeoPoint(27.96999F, 91.08693F),
            new GeoPoint(28.07958F, 90.3765F),
            new GeoPoint(28.24257F, 90.38898F),
            new GeoPoint(28.32369F, 89.99819F),
            new GeoPoint(28.05777F, 89.48749F),
            new GeoPoint(27.32083F, 88.91693F)};
  }

  /**
   * Both public checks use this outline with opposite effects: isInChina counts a hit here as
   * true, while isInMainlandChina turns the same hit into false. The first point is repeated at
   * the end to close the shape, as containsPoint needs.
   */
  private static GeoPoint[] createTaiwanPolygon() {
    return new GeoPoint[]{new GeoPoint(25.13474F, 121.4441F),
            new GeoPoint(25.28361F, 121.5632F),
            new GeoPoint(25.00722F, 122.0004F),
            new GeoPoint(24.85028F, 121.8182F),
            new GeoPoint(24.47638F, 121.8397F),
            new GeoPoint(23.0875F, 121.3556F),
            new GeoPoint(21.92791F, 120.7196F),
            new GeoPoint(22.31277F, 120.6103F),
            new GeoPoint(22.54044F, 120.3071F),
            new GeoPoint(23.04437F, 120.0539F),
            new GeoPoint(23.61708F, 120.1112F),
            new GeoPoint(25.00166F, 121.0017F),
            new GeoPoint(25.13474F, 121.4441F)};
  }

  /**
   * The null guard runs first, so a missing location yields false instead of dereferencing
   * location.latitude. Every isIn* helper repeats this pattern, which is why isInChina(null) and
   * isInMainlandChina(null) both return false rather than throwing.
   */
  private static boolean isInTaiwan(LatLng location) {
    return location != null && containsPoint(taiwanPolygon, location.latitude, location.longitude);
  }

  /**
   * Short-circuit OR: evaluation stops at the first outline that contains the point, trying
   * landBorder first. The result is true if any one of the six outlines contains the location. For
   * example, a location inside landBorder returns true after a single containsPoint call, while
   * one outside all six costs six calls, each walking its whole outline.
   */
  public static boolean isInChina(LatLng location) {
    return isInLandBorder(location) || isInHainan(location) || isInZhoushan(location) || isInTaiwan(location) || isInMacau(location) || isInHongKong(location);
  }

  /**
   * LatLng's latitude and longitude fields pass straight through as doubles, with no rounding or
   * normalisation. For example, a longitude written as -240 instead of 120 falls outside every
   * outline, because containsPoint only matches longitudes inside each edge's own range.
   */
  private static boolean isInZhoushan(LatLng location) {
    return location != null && containsPoint(zhoushanPolygon, location.latitude, location.longitude);
  }

  /**
   * Same null guard and pass-through as the other helpers; only the outline differs.
   */
  private static boolean isInHainan(LatLng location) {
    return location != null && containsPoint(hainanPolygon, location.latitude, location.longitude);
  }

  /**
   * Used twice per public call path: once inside isInChina, where a hit means true, and once in
   * isInMainlandChina, where a hit means false.
   */
  private static boolean isInHongKong(LatLng location) {
    return location != null && containsPoint(hongKongPolygon, location.latitude, location.longitude);
  }

  /**
   * Same pattern as isInHongKong: it adds to isInChina and subtracts in isInMainlandChina.
   */
  private static boolean isInMacau(LatLng location) {
    return location != null && containsPoint(macauPolygon, location.latitude, location.longitude);
  }

  /**
   * Runs isInChina first and then re-tests hongKongPolygon, taiwanPolygon and macauPolygon, so
   * those outlines can each be walked twice in one call. The result is true only for a location
   * inside landBorder, hainanPolygon or zhoushanPolygon that is also outside all three excluded
   * outlines. For example, a point inside both landBorder and macauPolygon gets true from
   * isInChina but false here. With a null location isInChina is false, and && stops before the
   * exclusions run.
   */
  public static boolean isInMainlandChina(LatLng location) {
    return isInChina(location) && !isInHongKong(location) && !isInTaiwan(location) && !isInMacau(location);
  }

  /**
   * The landBorder check. isInChina calls it before the five smaller outlines, so its result
   * decides most calls on its own.
   */
  private static boolean isInLandBorder(LatLng location) {
    return location != null && containsPoint(landBorder, location.latitude, location.longitude);
  }

  // Ray casting: toggles for every polygon edge crossed by a ray from the point.
  private static boolean containsPoint(GeoPoint[] polygon, double latitude, double longitude) {
    // Parity flag: each qualifying edge flips it, so an odd number of edges at or north of the
    // point means inside. It starts false, so a point whose longitude lies outside every edge's
    // range, such as one far east of the shape, returns false.
    boolean inside = false;
    // polygon[0] is read unconditionally, so an empty array throws ArrayIndexOutOfBoundsException.
    // A one-point array has no edges and returns false. Each edge is a consecutive (previous,
    // current) pair, and nothing wraps from the last entry back to the first. The caller must
    // therefore repeat the first point at the end, as all six shown outlines do.
    GeoPoint previous = polygon[0];
    int index = 1;

    // Walks polygon.length - 1 edges in array order; each pass tests the edge that ends at index.
    while(index < polygon.length) {
      GeoPoint current = polygon[index];
      // The edge filter has three parts, tested in this order. The point's longitude must lie in
      // the half-open range (min, max] of the edge's two longitudes. The point must not be north
      // of both endpoints. The edge must not run due north-south. The half-open range means a ray
      // passing exactly through a shared vertex counts it for only one of the two edges that meet
      // there. For example, edges spanning longitudes 0 to 10 and 10 to 20 both touch 10, but only
      // the first includes it.
      if (longitude > Math.min(previous.getLongitude(), current.getLongitude()) && longitude <= Math.max(previous.getLongitude(), current.getLongitude()) && latitude <= Math.max(previous.getLatitude(), current.getLatitude()) && previous.getLongitude() != current.getLongitude()) {
        // These locals feed the interpolation below. longitudeDelta cannot be zero here, because
        // edges with equal longitudes were rejected above, so the division is always defined.
        double previousLongitude = previous.getLongitude();
        double latitudeDelta = current.getLatitude() - previous.getLatitude();
        double longitudeDelta = current.getLongitude() - previous.getLongitude();
        double previousLatitude = previous.getLatitude();
        // If the edge has constant latitude, it passed latitude <= max above, so it lies at or
        // north of the point and is crossed without dividing. Otherwise the edge's latitude at the
        // point's longitude is found by linear interpolation and compared. Example: for an edge
        // from latitude 0, longitude 0 to latitude 10, longitude 10, a point at longitude 4 gives
        // (4-0)*10/10+0 = 4. A point at latitude 3 flips the flag; one at latitude 6 does not.
        // With <=, a point exactly on an edge counts as crossing it.
        if (previous.getLatitude() == current.getLatitude() || latitude <= (longitude - previousLongitude) * latitudeDelta / longitudeDelta + previousLatitude) {
          // Only parity matters, so the flag is flipped rather than counting crossings.
          inside = !inside;
        }
      }

      // index and previous both advance after the test, so the next pass checks the edge that
      // starts where this one ended; the pair always stays consecutive.
      ++index;
      previous = current;
    }

    // Example with vertices at latitude/longitude (0,0), (0,10), (10,10), (10,0), (0,0) and the
    // point (5,5). The first edge fails because its max latitude 0 is below 5, and the second and
    // fourth are skipped for equal longitudes. Only the third, at constant latitude 10 spanning
    // longitudes (0,10], flips the flag, so the result is true. The point (12,5) fails every
    // latitude check and (5,15) every longitude range, so both return false.
    return inside;
  }
}

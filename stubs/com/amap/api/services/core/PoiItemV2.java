/*
 * Stand-in for the AMap search SDK's PoiItemV2; PLACES is the stand-in's bundled place list, in
 * the map's datum, that the POI search and the reverse geocoder search.
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public class PoiItemV2 {
  public static final List<PoiItemV2> PLACES = new ArrayList<>();

  static {
    String[] rows = {
      "黄龙体育中心|运动场馆|浙江省|杭州市|西湖区|黄龙路1号|30.2690|120.1380",
      "杭州奥体中心体育场|运动场馆|浙江省|杭州市|滨江区|飞虹路3号|30.2300|120.2330",
      "西湖文化广场|广场|浙江省|杭州市|拱墅区|中山北路|30.2770|120.1640",
      "杭州东站|火车站|浙江省|杭州市|上城区|天城路1号|30.2910|120.2130",
      "上海体育场|运动场馆|上海市|上海市|徐汇区|天钥桥路666号|31.1830|121.4370",
      "虹口足球场|运动场馆|上海市|上海市|虹口区|东江湾路444号|31.2720|121.4790",
      "东方明珠|景点|上海市|上海市|浦东新区|世纪大道1号|31.2397|121.4998",
      "上海火车站|火车站|上海市|上海市|静安区|秣陵路303号|31.2497|121.4560",
      "国家体育场|运动场馆|北京市|北京市|朝阳区|国家体育场南路1号|39.9929|116.3965",
      "工人体育场|运动场馆|北京市|北京市|朝阳区|工人体育场北路|39.9300|116.4470",
      "天安门广场|广场|北京市|北京市|东城区|东长安街|39.9031|116.3976",
      "天河体育中心|运动场馆|广东省|广州市|天河区|天河路299号|23.1390|113.3250",
      "广州塔|景点|广东省|广州市|海珠区|阅江西路222号|23.1066|113.3245",
    };
    for (String row : rows) PLACES.add(new PoiItemV2(row.split("\\|")));
  }

  private final String[] row;
  private final LatLonPoint point;

  private PoiItemV2(String[] row) {
    this.row = row;
    point = new LatLonPoint(Double.parseDouble(row[6]), Double.parseDouble(row[7]));
  }

  public String getTitle() { return row[0]; }

  public String getTypeDes() { return row[1]; }

  public String getProvinceName() { return row[2]; }

  public String getCityName() { return row[3]; }

  public String getAdName() { return row[4]; }

  public String getSnippet() { return row[5]; }

  public LatLonPoint getLatLonPoint() { return point; }
}

/*
 * Maps a raw service key or alias to one canonical category string. Exact matches on English keys
 * and known aliases come first, then substring checks in a fixed order, and finally the trimmed
 * input itself. It keeps no state.
 */
package pro.lorvemex.user;

/** Canonical user-facing category names for service keys and aliases. */
final class ServiceCategories {
  private ServiceCategories() {}

  /**
   * Exact cases are case-sensitive. For example, "Walking" misses every case, and no substring
   * check uses English, so it comes back as "Walking".
   */
  static String normalize(String raw) {
    String category = raw == null ? "" : raw.trim();
    switch (category) {
      case "walking":
      case "上门遛狗":
        return "遛宠";
      case "boarding":
      case "宠物寄养":
      case "温馨寄养":
        return "寄养";
      case "grooming":
      case "洗护美容":
      case "宠物洗护":
      case "美容护理":
        return "洗澡美容";
      case "feeding":
      case "上门喂养":
      case "上门代喂":
        return "代喂食";
      case "hospital":
      case "医院体检":
      case "宠物医疗":
        return "宠物医院";
      case "companionship":
        return "上门陪伴";
      case "transport":
        return "宠物托运";
      case "massage":
        return "按摩护理";
      case "pickup":
        return "宠物接送";
      case "breeding":
      case "宠物繁殖":
        return "健康配种";
      case "supplies":
        return "宠物用品";
      case "funeral":
      case "宠物殡葬":
      case "宠物善终":
      case "殡葬":
        return "宠物丧葬";
      default:
        // The first substring check that matches wins. A name containing both 寄养 and 喂 therefore
        // maps to 寄养, and "夜间寄养" gives "寄养".
        if (category.contains("丧葬")
            || category.contains("殡葬")
            || category.contains("善终")) return "宠物丧葬";
        if (category.contains("寄养")) return "寄养";
        if (category.contains("喂")) return "代喂食";
        if (category.contains("洗") || category.contains("美容")) return "洗澡美容";
        if (category.contains("医院") || category.contains("医疗") || category.contains("体检"))
          return "宠物医院";
        if (category.contains("遛")) return "遛宠";
        if (category.contains("陪伴")) return "上门陪伴";
        if (category.contains("接送")) return "宠物接送";
        if (category.contains("托运")) return "宠物托运";
        if (category.contains("按摩")) return "按摩护理";
        if (category.contains("配种") || category.contains("繁殖")) return "健康配种";
        if (category.contains("用品")) return "宠物用品";
        // Null or whitespace-only input becomes "宠物服务". Any other unmatched text is returned
        // trimmed but otherwise unchanged.
        return category.isEmpty() ? "宠物服务" : category;
    }
  }
}

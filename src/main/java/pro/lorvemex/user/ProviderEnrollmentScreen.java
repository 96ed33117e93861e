/*
 * Shows a provider enrollment status card in the activity body and, when the status allows, a
 * rebuildable application form below it that checks input, uploads document photos and posts the
 * application. renderStatusAndForm turns the raw status into a label and then stops, shows a
 * waiting notice, or calls renderForm. renderForm keeps its state across rebuilds: the chosen type
 * and a cache of uploaded photo keys. A self-referencing render closure then rebuilds every form
 * view for that type. On submit, checks run on the UI thread first. The uploads and the POST then
 * go to Host.submitScoped, whose completion asks the host to refresh. str and jsonStrings turn
 * missing, null or blank JSON values into empty results so the rendering code needs no null
 * checks.
 */
package pro.lorvemex.user;

import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务商入驻申请屏（含状态页 + 申请表单），对应「我的 → 服务商申请入驻」。
 *
 * <p>内部含对入驻 API 的网络提交、图片上传、申请状态展示；跨流程交互（取图、作用域内提交、刷新/返回我的）
 * 均以窄 {@link Host} 回调封入。</p>
 */
final class ProviderEnrollmentScreen {

    /** 跨流程交互的回调入口（由父 MainActivity 注入）。 */
    interface Host {
        /** 返回个人中心。 */
        void onBackToProfile();

        /** 取图，并把所选图片回调给调用方（未选择时为 null）。 */
        void pickPhoto(Consumer<Uri> consumer);

        /** 作用域内提交：在后台执行 work，成功后回调 onDone。 */
        void submitScoped(Button button, Callable<JSONObject> work, Consumer<JSONObject> onDone);

        /** 刷新入驻申请状态。 */
        void onRefreshEnrollment();
    }

    /**
     * Static-only holder; no instances are created.
     */
    private ProviderEnrollmentScreen() {
    }

    /** 入驻状态卡片；尚未申请、需补充资料或被拒绝时继续渲染申请表单。 */
    static void renderStatusAndForm(MainActivity activity, Host host, JSONObject application) {
        // A null application gives an empty status, which the default branch labels as not yet
        // applied and which later opens the form.
        String status = application == null ? "" : str(application, "status");
        // Accepts both the English status codes and their Chinese labels. Any other non-empty
        // status is shown as it is, and "submitted" gains an "under review" suffix.
        String statusName = switch (status) {
            case "approved", "已通过" -> "已通过";
            case "rejected", "已拒绝" -> "已拒绝";
            case "needs_supplement", "需要补充资料" -> "需要补充资料";
            case "suspended", "已暂停" -> "已暂停";
            case "submitted", "已提交" -> "已提交（审核中）";
            case "reviewing", "审核中" -> "审核中";
            default -> status.isEmpty() ? "尚未申请" : status;
        };
        LinearLayout card = CreamUi.card(activity, 16);
        card.addView(CreamUi.text(activity, "当前入驻状态：" + statusName, 16, activity.theme.text, true));
        // The type line appears only when applicantType is non-empty; the review note below
        // appears only when one is present.
        if (application != null && !str(application, "applicantType").isEmpty()) {
            card.addView(CreamUi.text(activity, "申请类型：" + str(application, "applicantType") + " · " + str(application, "displayName"), 13, activity.theme.muted, false));
        }
        if (application != null && !str(application, "reviewerNote").isEmpty()) {
            card.addView(CreamUi.text(activity, "审核说明：" + str(application, "reviewerNote"), 13, activity.theme.coral, false));
        }
        // Approved applicants get only the card plus a confirmation line, and the method returns
        // before any form is built.
        if ("approved".equals(status) || "已通过".equals(status)) {
            card.addView(CreamUi.text(activity, "您已通过入驻审核，可直接使用当前账号登录「猫屿狗商户端」App 或网页工作台。", 13, activity.theme.mint, true));
            activity.body().addView(card, CreamUi.lp(-1, -2, activity.dp(12)));
            return;
        }
        // The card is added here, ahead of the remaining branches, so each non-approved path still
        // shows it.
        activity.body().addView(card, CreamUi.lp(-1, -2, activity.dp(12)));
        // Suspended accounts see a contact notice and no form.
        if ("suspended".equals(status) || "已暂停".equals(status)) {
            activity.body().addView(CreamUi.text(activity, "您的商户资格已暂停，请联系平台客服处理。", 14, activity.theme.muted, false));
            return;
        }
        // Only an empty status, needs_supplement or rejected reopens the form, prefilled from the
        // saved application. Submitted, reviewing or any unknown value falls through to the
        // waiting notice at the end.
        if (status.isEmpty() || "needs_supplement".equals(status) || "需要补充资料".equals(status)
                || "rejected".equals(status) || "已拒绝".equals(status)) {
            renderForm(activity, host, application);
            return;
        }
        activity.body().addView(CreamUi.text(activity, "您的入驻申请正在审核中，请耐心等待或点击上方刷新查看最新进度。", 14, activity.theme.muted, false));
    }

    /** 服务商申请表单：类型 + 基本资料/联系/时间/品类/时段 + 经验 + 图片 + 协议同意 → 提交。 */
    private static void renderForm(MainActivity activity, Host host, JSONObject application) {
        // The type flags are derived by exact comparison with these chip labels. A saved type that
        // matches none of them highlights no chip and gets the store layout.
        String[] types = {"商家/门店", "个人服务者", "救助/领养机构"};
        // A one-element array lets the chip lambdas change the selected type. It starts from the
        // saved applicantType, or the first chip when none is saved.
        String[] typeBox = {application != null && !str(application, "applicantType").isEmpty() ? str(application, "applicantType") : "商家/门店"};
        // 已上传图片的缓存，避免重复提交时对同一张图再次上传。
        Map<String, String> uploadedKeys = new LinkedHashMap<>();
        // Pairs with uploadedKeys, and a cached key is reused only while the slot's current Uri
        // equals the one recorded here. Both maps sit outside render, so they survive type
        // switches and repeated submits.
        Map<String, Uri> uploadedUris = new LinkedHashMap<>();
        LinearLayout holder = CreamUi.column(activity);
        // The holder is added to the body once. Each rebuild clears only the holder, leaving the
        // status card above it in place.
        activity.body().addView(holder, CreamUi.lp(-1, -2, activity.dp(12)));
        // The array lets the render lambda refer to itself, so chip clicks can trigger a full
        // rebuild.
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Every rebuild re-creates all fields and refills them from the saved application.
            // Text typed before a type switch is therefore not carried over.
            holder.removeAllViews();
            String type = typeBox[0];
            // When both flags are false the applicant is a store, and these flags decide which
            // fields are shown and which checks run.
            boolean individual = "个人服务者".equals(type);
            boolean rescue = "救助/领养机构".equals(type);
            LinearLayout typeRow = CreamUi.row(activity);
            for (String item : types) {
                // Tapping any chip, including the current one, stores the type and rebuilds the
                // whole form.
                Button button = CreamUi.capsuleChip(activity, item, item.equals(type), () -> {
                    typeBox[0] = item;
                    render[0].run();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.setMarginEnd(activity.dp(8));
                typeRow.addView(button, params);
            }
            holder.addView(typeRow, CreamUi.lp(-1, -2, activity.dp(10)));
            if (individual) {
                holder.addView(CreamUi.text(activity, "个人服务者需先在「我的 → 实名认证」完成实名认证。", 13, activity.theme.muted, false));
            }
            // All fields are created for every type, though only some are shown. Submit reads all
            // of them, so a hidden field still sends its prefilled or default value.
            EditText displayField = activity.input("对外展示名称（如：松果宠物生活馆 / 小林代喂）");
            if (application != null) displayField.setText(str(application, "displayName"));
            EditText phoneField = activity.input("联系电话");
            if (application != null) phoneField.setText(str(application, "phone"));
            EditText cityField = activity.input("城市（如：济南市）");
            // When the saved city is empty, a default city is used.
            cityField.setText(application != null && !str(application, "city").isEmpty() ? str(application, "city") : "济南市");
            EditText districtField = activity.input("区县（如：历下区）");
            if (application != null) districtField.setText(str(application, "district"));
            EditText addressField = activity.input("详细地址");
            if (application != null) addressField.setText(str(application, "address"));
            EditText introductionField = activity.input("服务介绍（简介、特色与服务保障）");
            if (application != null) introductionField.setText(str(application, "introduction"));
            // 联系 / 基本资料：名称、电话、城市、区县、地址、服务介绍（6 格）。
            for (EditText field : new EditText[]{displayField, phoneField, cityField, districtField, addressField, introductionField}) {
                holder.addView(field, CreamUi.lp(-1, -2, activity.dp(8)));
            }
            EditText emergencyField = activity.input("紧急联系电话（至少 8 位数字）");
            if (application != null) emergencyField.setText(str(application, "emergencyContact"));
            EditText hoursField = activity.input("营业时间（如：09:00-20:00）");
            hoursField.setText(application != null && !str(application, "operatingHours").isEmpty() ? str(application, "operatingHours") : "09:00-20:00");
            EditText availableField = activity.input("可接单时段（如：工作日晚上及周末）");
            if (application != null) availableField.setText(str(application, "availableTime"));
            EditText experienceField = activity.input("养宠或照护经验（至少 10 字）");
            if (application != null) experienceField.setText(str(application, "experience"));
            EditText radiusField = activity.input("服务半径（公里，0-100）");
            // The radius defaults to 10 only when the key is absent. A present but non-numeric
            // value becomes 0 through optInt.
            radiusField.setText(application != null && application.has("serviceRadiusKM") ? String.valueOf(application.optInt("serviceRadiusKM", 0)) : "10");
            // Saved categories feed both the store's free-text field and the personal-service
            // checkboxes below.
            java.util.List<String> selectedCategories = jsonStrings(application, "serviceCategories");
            EditText categoriesField = activity.input("服务类别（用顿号分隔，如：洗澡美容、寄养、宠物丧葬）");
            // The list is joined with 、 so that the split at submit recovers the same entries.
            categoriesField.setText(selectedCategories.isEmpty() ? "洗澡美容、宠物丧葬" : String.join("、", selectedCategories));
            // The emergency phone is shown for individual and rescue applicants, while opening
            // hours and categories are shown only to stores.
            if (individual || rescue) {
                holder.addView(emergencyField, CreamUi.lp(-1, -2, activity.dp(8)));
            }
            if (!individual && !rescue) {
                holder.addView(hoursField, CreamUi.lp(-1, -2, activity.dp(8)));
                holder.addView(categoriesField, CreamUi.lp(-1, -2, activity.dp(8)));
            }
            java.util.List<String> selectedServices = new java.util.ArrayList<>();
            // Saved categories are kept only when they are one of the five personal services. For
            // example, ["洗澡美容","遛宠"] yields ["遛宠"], and an empty result falls back to 代喂食.
            for (String category : selectedCategories) {
                if (java.util.Arrays.asList("代喂食", "遛宠", "上门陪伴", "宠物接送", "宠物丧葬").contains(category)) {
                    selectedServices.add(category);
                }
            }
            if (selectedServices.isEmpty()) {
                selectedServices.add("代喂食");
            }
            java.util.List<String> petKinds = new java.util.ArrayList<>();
            for (String value : jsonStrings(application, "petKinds")) {
                // Short or older pet-kind labels are mapped to the checkbox labels and duplicates
                // are dropped. For example, ["猫","猫咪"] becomes ["猫咪"]; an empty list defaults to
                // cat and dog.
                String normalized = "猫".equals(value) ? "猫咪" : "狗".equals(value) ? "狗狗" : "异宠/其他".equals(value) ? "其他" : value;
                if (!petKinds.contains(normalized)) {
                    petKinds.add(normalized);
                }
            }
            if (petKinds.isEmpty()) {
                petKinds.add("猫咪");
                petKinds.add("狗狗");
            }
            // Sizes get defaults only for individuals. Other types keep the saved list, possibly
            // empty, and still send it.
            java.util.List<String> petSizes = new java.util.ArrayList<>(jsonStrings(application, "petSizes"));
            if (individual && petSizes.isEmpty()) {
                petSizes.add("小型");
                petSizes.add("中型");
            }
            holder.addView(CreamUi.text(activity, "可服务的宠物品类（多选）：", 13, activity.theme.muted, false));
            LinearLayout kindRow = CreamUi.row(activity);
            for (String kind : new String[]{"猫咪", "狗狗", "其他"}) {
                CheckBox kindBox = new CheckBox(activity);
                kindBox.setText(kind);
                kindBox.setTextColor(activity.theme.text);
                kindBox.setChecked(petKinds.contains(kind));
                // The listeners change the shared lists directly, and submit reads the lists
                // rather than the checkboxes. The lists are rebuilt from saved data on every
                // render.
                kindBox.setOnCheckedChangeListener((buttonView, checked) -> {
                    if (checked) {
                        if (!petKinds.contains(kind)) petKinds.add(kind);
                    } else {
                        petKinds.remove(kind);
                    }
                });
                kindRow.addView(kindBox);
            }
            holder.addView(kindRow);
            if (individual) {
                holder.addView(availableField, CreamUi.lp(-1, -2, activity.dp(8)));
                holder.addView(experienceField, CreamUi.lp(-1, -2, activity.dp(8)));
                holder.addView(radiusField, CreamUi.lp(-1, -2, activity.dp(8)));
                holder.addView(CreamUi.text(activity, "可照护的宠物体型（多选）：", 13, activity.theme.muted, false));
                LinearLayout sizeRow = CreamUi.row(activity);
                for (String size : new String[]{"小型", "中型", "大型"}) {
                    CheckBox sizeBox = new CheckBox(activity);
                    sizeBox.setText(size);
                    sizeBox.setTextColor(activity.theme.text);
                    sizeBox.setChecked(petSizes.contains(size));
                    sizeBox.setOnCheckedChangeListener((buttonView, checked) -> {
                        if (checked) {
                            if (!petSizes.contains(size)) petSizes.add(size);
                        } else {
                            petSizes.remove(size);
                        }
                    });
                    sizeRow.addView(sizeBox);
                }
                holder.addView(sizeRow);
                holder.addView(CreamUi.text(activity, "可提供的个人服务类别（多选）：", 13, activity.theme.muted, false));
                // Service checkboxes are added straight to the holder, one per line, instead of
                // sharing a row.
                for (String service : new String[]{"代喂食", "遛宠", "上门陪伴", "宠物接送", "宠物丧葬"}) {
                    CheckBox serviceBox = new CheckBox(activity);
                    serviceBox.setText(service);
                    serviceBox.setTextColor(activity.theme.text);
                    serviceBox.setChecked(selectedServices.contains(service));
                    serviceBox.setOnCheckedChangeListener((buttonView, checked) -> {
                        if (checked) {
                            if (!selectedServices.contains(service)) selectedServices.add(service);
                        } else {
                            selectedServices.remove(service);
                        }
                    });
                    holder.addView(serviceBox);
                }
            }
            // Each slot holds a documentKeys field name and a button title. insuranceProof is
            // shared by individuals and stores, and venuePhoto by rescue and store under different
            // titles.
            String[][] photoSlots;
            if (individual) {
                photoSlots = new String[][]{{"profilePhoto", "个人照片"}, {"insuranceProof", "保险凭证"}};
            } else if (rescue) {
                photoSlots = new String[][]{{"venuePhoto", "场所照片"}, {"organizationCertificate", "机构证明"}};
            } else {
                photoSlots = new String[][]{{"venuePhoto", "门店照片"}, {"businessLicense", "营业执照"}, {"industryQualification", "行业资质"}, {"insuranceProof", "保险凭证"}};
            }
            // A non-blank saved key for a slot means the earlier upload is kept unless a new image
            // is picked.
            JSONObject existingKeys = application != null ? application.optJSONObject("documentKeys") : null;
            // Created fresh on each render, so switching type clears pending picks, while the
            // upload cache above persists.
            Map<String, Uri> localUris = new LinkedHashMap<>();
            holder.addView(CreamUi.text(activity, "资质材料照片（必填）：", 13, activity.theme.muted, false));
            for (String[] slot : photoSlots) {
                String slotKey = slot[0];
                String slotTitle = slot[1];
                boolean kept = existingKeys != null && !existingKeys.optString(slotKey, "").trim().isEmpty();
                Button photoButton = activity.button(kept ? slotTitle + "：已保留原件 ✓（点击可更换）" : "选择" + slotTitle + "（未选择）", () -> {
                });
                // A View holds a single click listener, so this one replaces the button's original
                // action. It needs the photoButton reference to update the label.
                photoButton.setOnClickListener(view -> host.pickPhoto(uri -> {
                    // A null Uri means nothing was picked, so the previous selection and label
                    // stay.
                    if (uri != null) {
                        localUris.put(slotKey, uri);
                        photoButton.setText(slotTitle + "：已选择新图 ✓");
                    }
                }));
                holder.addView(photoButton, CreamUi.lp(-1, -2, activity.dp(8)));
            }
            CheckBox payoutConfirm = new CheckBox(activity);
            payoutConfirm.setText("已确认本人/主体收款结算账户信息");
            payoutConfirm.setTextColor(activity.theme.text);
            // The box is checked when there is no application or the key is missing; only an
            // explicit false unchecks it.
            payoutConfirm.setChecked(application == null || application.optBoolean("payoutAccountConfigured", true));
            // Rescue applicants never see this box, and their payload reports true regardless.
            if (!rescue) {
                holder.addView(payoutConfirm, CreamUi.lp(-1, -2, activity.dp(8)));
            }
            CheckBox agreement = new CheckBox(activity);
            agreement.setText("我已阅读并同意平台服务规则、担保结算规则与隐私协议");
            agreement.setTextColor(activity.theme.text);
            holder.addView(agreement, CreamUi.lp(-1, -2, activity.dp(8)));
            Button submit = activity.button("提交入驻申请", () -> {
            });
            submit.setOnClickListener(view -> {
                // Values are read at click time from the fields of the render that created this
                // button.
                String displayName = displayField.getText().toString().trim();
                String phone = phoneField.getText().toString().trim();
                String city = cityField.getText().toString().trim();
                String district = districtField.getText().toString().trim();
                String address = addressField.getText().toString().trim();
                String introduction = introductionField.getText().toString().trim();
                String emergency = emergencyField.getText().toString().trim();
                String hours = hoursField.getText().toString().trim();
                String available = availableField.getText().toString().trim();
                String experience = experienceField.getText().toString().trim();
                // Checks run in a fixed order, and the first failure shows a toast and stops. An
                // empty phone is caught by the digit count below.
                if (displayName.isEmpty() || city.isEmpty() || district.isEmpty() || address.isEmpty() || introduction.isEmpty()) {
                    activity.toast("请先填写完整的名称、地址与服务介绍");
                    return;
                }
                // Only digits are counted, so separators are ignored. For example, "12-345-678"
                // has 8 digits and passes, while "1234-567" has 7 and fails.
                if (phone.replaceAll("\\D", "").length() < 8) {
                    activity.toast("请填写有效的联系电话（至少 8 位数字）");
                    return;
                }
                if ((individual || rescue) && emergency.replaceAll("\\D", "").length() < 8) {
                    activity.toast("请填写有效的紧急联系电话（至少 8 位数字）");
                    return;
                }
                // Experience length is measured in characters after trimming, and empty kind or
                // size lists block submission.
                if (individual && (available.isEmpty() || experience.length() < 10 || petKinds.isEmpty() || petSizes.isEmpty())) {
                    activity.toast("请填写可接单时段、至少 10 字照护经验并选择宠物品类与体型");
                    return;
                }
                if (!individual && !rescue && hours.isEmpty()) {
                    activity.toast("请填写门店营业时间");
                    return;
                }
                if (!rescue && !payoutConfirm.isChecked()) {
                    activity.toast("请先确认收款结算账户信息");
                    return;
                }
                if (!agreement.isChecked()) {
                    activity.toast("请先同意平台入驻服务规则与隐私协议");
                    return;
                }
                // Every slot of the current type needs either a new pick or a saved non-blank key.
                for (String[] slot : photoSlots) {
                    boolean savedAlready = existingKeys != null && !existingKeys.optString(slot[0], "").trim().isEmpty();
                    if (!localUris.containsKey(slot[0]) && !savedAlready) {
                        activity.toast("请先选择" + slot[1]);
                        return;
                    }
                }
                // Individuals send their checked services, and stores send the text split on 、, ，
                // or a comma with blanks dropped. For example, "洗澡美容, 寄养，" gives ["洗澡美容","寄养"];
                // rescue sends an empty list.
                java.util.List<String> finalCategories = new java.util.ArrayList<>();
                if (individual) {
                    finalCategories.addAll(selectedServices);
                } else if (!rescue) {
                    for (String category : categoriesField.getText().toString().split("[、，,]")) {
                        String clean = category.trim();
                        if (!clean.isEmpty()) finalCategories.add(clean);
                    }
                }
                // Rescue applicants are exempt from the category requirement.
                if (!rescue && finalCategories.isEmpty()) {
                    activity.toast("请至少选择或填写一项服务类别");
                    return;
                }
                // Per the Host contract, this callable runs in the background, so photo uploads
                // and the POST stay off the UI thread.
                host.submitScoped(submit, () -> {
                    JSONObject documentKeys = new JSONObject();
                    for (String[] slot : photoSlots) {
                        String slotKey = slot[0];
                        Uri localUri = localUris.get(slotKey);
                        if (localUri != null) {
                            // A slot whose Uri was already uploaded reuses the cached key, so
                            // resubmitting does not upload the same image again.
                            if (localUri.equals(uploadedUris.get(slotKey)) && uploadedKeys.containsKey(slotKey)) {
                                documentKeys.put(slotKey, uploadedKeys.get(slotKey));
                                continue;
                            }
                            // try-with-resources closes the prepared item after the upload or on
                            // an exception. An exception leaves the callable and aborts the
                            // submission, and the cache is written only after a key is returned.
                            try (IslandMedia.Item item = IslandMedia.prepare(activity, localUri, false)) {
                                String key = IslandMedia.upload(activity.api, item, "verification");
                                uploadedUris.put(slotKey, localUri);
                                uploadedKeys.put(slotKey, key);
                                documentKeys.put(slotKey, key);
                            }
                        } else if (existingKeys != null && !existingKeys.optString(slotKey, "").trim().isEmpty()) {
                            documentKeys.put(slotKey, existingKeys.optString(slotKey, "").trim());
                        }
                    }
                    // Empty or non-numeric input becomes 0, and the value is then clamped to
                    // 0..100. For example, "150" gives 100 and "-5" gives 0.
                    int radius;
                    try {
                        radius = Integer.parseInt(radiusField.getText().toString().trim());
                    } catch (Exception ignored) {
                        radius = 0;
                    }
                    // The three accepted* flags are sent as true because submission cannot reach
                    // this point unless the agreement box is checked.
                    JSONObject payload = new JSONObject()
                            .put("applicantType", type).put("displayName", displayName).put("phone", phone)
                            .put("emergencyContact", emergency).put("city", city).put("district", district).put("address", address)
                            .put("serviceRadiusKM", Math.max(0, Math.min(100, radius)))
                            .put("availableTime", available).put("experience", experience).put("introduction", introduction)
                            .put("operatingHours", hours).put("petKinds", new JSONArray(petKinds)).put("petSizes", new JSONArray(petSizes))
                            .put("serviceCategories", new JSONArray(finalCategories)).put("documentKeys", documentKeys)
                            .put("payoutAccountConfigured", rescue || payoutConfirm.isChecked())
                            .put("acceptedServiceRules", true).put("acceptedEscrowRules", true).put("acceptedPrivacyRules", true);
                    // The loaded record's updatedAt is sent back as expectedUpdatedAt; a first
                    // application omits it.
                    if (application != null && !str(application, "updatedAt").isEmpty()) {
                        payload.put("expectedUpdatedAt", str(application, "updatedAt"));
                    }
                    // The POST response becomes the result handed to the onDone callback.
                    return activity.api.post("/v1/provider-applications", payload);
                }, result -> {
                    // The response body is not read; refreshing through the host reloads the
                    // status and form.
                    activity.toast("入驻申请已提交，请等待平台审核");
                    host.onRefreshEnrollment();
                });
            });
            holder.addView(submit, CreamUi.lp(-1, -2, activity.dp(12)));
        };
        // Draws the form once for the initial type; later draws come only from chip taps.
        render[0].run();
    }

    /** 安全取字符串字段（null / JSONNull 返回空）。 */
    private static String str(JSONObject object, String key) {
        // isNull covers both a missing key and JSON null, so neither becomes the text "null".
        // Values are trimmed.
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /** 安全取字符串数组字段。 */
    private static java.util.List<String> jsonStrings(JSONObject object, String key) {
        java.util.List<String> values = new java.util.ArrayList<>();
        // A missing or non-array value gives an empty list, and blank entries are skipped so
        // defaults elsewhere can apply.
        if (object == null || object.optJSONArray(key) == null) {
            return values;
        }
        JSONArray array = object.optJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }
}

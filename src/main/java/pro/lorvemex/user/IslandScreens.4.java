package pro.lorvemex.user;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class IslandScreens {
    private final MainActivity activity;

    private void editProfile(JSONObject me){
        begin("profile-edit");title("编辑资料");
        EditText nickname=field("昵称","朋友们怎么称呼你？",48);nickname.setText(str(me,"nickname"));
        // indexOf returns -1 for an empty or unknown gender, and Math.max turns that into 0, the
        // first option.
        Spinner gender=list("性别","保密","女","男");gender.setSelection(Math.max(0,Arrays.asList("保密","女","男").indexOf(str(me,"gender"))));
        EditText city=field("城市","填写城市",64);city.setText(str(me,"city"));EditText bio=field("介绍","写一句关于你和毛孩子的话",240);bio.setText(str(me,"bio"));

        final EditText nameInput=nickname, cityInput=city, bioInput=bio;
        // A one-element array lets the click handler reach the button it is attached to, which
        // exists only after activity.button returns.
        final Button[] saveButton=new Button[1];
        add(saveButton[0]=activity.button("保存资料",()->{
            if(!require(nameInput,"请填写昵称")||!require(cityInput,"请填写城市"))return;
            String nameText=value(nameInput),cityText=value(cityInput),bioText=value(bioInput);
            String genderText=gender.getSelectedItem().toString();
            // The loaded avatarObjectKey is sent back unchanged, since this form has no avatar
            // field.
            request(saveButton[0],()->activity.api.patch("/v1/me",obj("nickname",nameText,"gender",genderText,"city",cityText,"bio",bioText,"avatarObjectKey",me.opt("avatarObjectKey"))),saved->profile());
        }));
    }
    private void petArchives(boolean health){
        begin("pet-archives");
        title(health?"健康档案":"宠物档案");
        add(activity.button("添加宠物",this::petForm));
        refresh(()->activity.api.get("/v1/pets"),response->{
            JSONArray pets=response.optJSONArray("pets");
            if(pets==null||pets.length()==0){note(activity.body(),"还没有绑定宠物，先添加一份档案吧。");return;}
            for(int i=0;i<pets.length();i++){
                JSONObject pet=pets.optJSONObject(i); if(pet==null)continue;
                LinearLayout item=block();text(item,str(pet,"name"),20);
                note(item,(str(pet,"kind")+" "+str(pet,"breed")).trim());
                if(!str(pet,"birthday").isEmpty())note(item,"生日　"+day(str(pet,"birthday"))); if(!str(pet,"weightKG").isEmpty())note(item,"体重　"+str(pet,"weightKG")+" kg");
                String photoKey=str(pet,"photoObjectKey");
                if(!photoKey.isEmpty()){
                    thumbnail(item,photoKey,str(pet,"name")+"的照片"); mediaButton(item,"查看照片",photoKey,false);
                }
                if(idOk(str(pet,"id"))) link(item,"查看健康记录",()->healthRecords(pet));
            }
        });
    }
    private LinearLayout vBox(){
        LinearLayout layout=new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private void healthRecords(JSONObject pet){
        begin("pet-health"); title(str(pet,"name")+"的健康档案");
        add(activity.button("出示宠物健康码 · 授权医院查阅",()->PetPassDialogs.open(activity,pet)));
        add(activity.button("添加健康记录",()->healthRecordForm(pet)));
        link(activity.body(),"查看其他宠物档案",()->petArchives(true));
        refresh(()->activity.api.get("/v1/pets/"+str(pet,"id")+"/health-records"),response->{
            JSONArray records=response.optJSONArray("records");
            // 类型快捷入口：点哪种类型就直接录哪种
            String[][] types={{"vaccine","💉","疫苗接种","记录加强针与到期日"},
                    {"deworming","🛡️","体内驱虫","按月/季度定期驱虫"},
                    {"checkup","🩺","年度体检","定期体检更安心"}};
            LinearLayout entry=row(activity.body());
            for(String[] type:types){
                String latest="待记录";
                String dueOn="";
                if(records!=null)for(int i=0;i<records.length();i++){
                    JSONObject item=records.optJSONObject(i);
                    // Only the first record of each type in the response is used. Its next due
                    // date, when present, replaces the recorded date on the card.
                    if(item!=null&&type[0].equals(str(item,"type"))){latest=day(str(item,"recordedOn")); dueOn=day(str(item,"nextDueOn")); break;}
                }
                LinearLayout card=vBox();card.setPadding(activity.dp(12),activity.dp(12),activity.dp(12),activity.dp(12));
                card.setBackground(CreamTheme.rounded(activity.theme.surface,activity.dp(18),activity.dp(1),activity.theme.line));
                TextView emoji=activity.label(type[1],22);emoji.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(emoji);
                TextView name=activity.label(type[2],14);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);name.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(name);
                TextView hint=activity.label(dueOn.isEmpty()?latest:("下次 "+dueOn),12);hint.setTextColor(activity.theme.muted);hint.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(hint);
                card.setOnClickListener(view->healthRecordForm(pet,type[0]));
                // Zero width with weight 1 splits the row evenly. -2 is WRAP_CONTENT.
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(activity.dp(4),0,activity.dp(4),0);
                entry.addView(card,p);
            }
            text(activity.body(),"最近健康记录",19);
            if(records==null||records.length()==0){note(activity.body(),"暂无健康记录，点击上方卡片可快速记录。");return;}
            for(int i=0;i<records.length();i++){
                JSONObject record=records.optJSONObject(i); if(record==null)continue;
                LinearLayout item=block();
                boolean allergy=record.optBoolean("allergyAlert",false);
                String origin=str(record,"recordedByProviderName");
                text(item,(allergy?"⚠️ [过敏警示] ":"")+str(record,"title"),18);
                // Records with a provider name come from a hospital. They never get the delete
                // link below.
                if(!origin.isEmpty()) note(item,"认证医院　"+origin+"（医院原始病历不可删除）");
                note(item,day(str(record,"recordedOn")));
                if(!str(record,"weightKG").isEmpty())note(item,"体重　"+str(record,"weightKG")+" kg");
                if(!str(record,"temperatureC").isEmpty())note(item,"体温　"+str(record,"temperatureC")+" °C");
                // The clinic is hidden when it repeats the provider name already shown.
                if(!str(record,"clinic").isEmpty()&&!str(record,"clinic").equals(origin))note(item,"就诊机构　"+str(record,"clinic"));
                if(!str(record,"note").isEmpty())note(item,str(record,"note"));
                if(!str(record,"nextDueOn").isEmpty())note(item,"下次日期　"+day(str(record,"nextDueOn")));
                String recordID=str(record,"id"),petID=str(pet,"id");
                // After a delete, the screen is rebuilt so the list is fetched again.
                if(origin.isEmpty()&&idOk(recordID)&&idOk(petID)) link(item,"删除本人记录",()->new AlertDialog.Builder(activity).setTitle("删除健康记录").setMessage("确认删除「"+str(record,"title")+"」？删除后不可恢复。").setNegativeButton("取消",null).setPositiveButton("确认删除",(d,w)->request(null,()->activity.api.delete("/v1/pets/"+petID+"/health-records/"+recordID),removed->{activity.toast("已删除这条记录");healthRecords(pet);})).show());
            }
        });
    }
    private void healthRecordForm(JSONObject pet){healthRecordForm(pet,"vaccine");}
    /** 新增健康记录页：六类健康项用图标卡片，点哪个就录哪类（事件类型 type 随之写入）。 */
    private void healthRecordForm(JSONObject pet,String type){
        begin("pet-health-form"); title("新增健康记录 · "+str(pet,"name"));
        note(activity.body(),"选择记录类型");
        String[][] types={{"vaccine","💉","疫苗接种"},
                {"deworming","🛡️","驱虫记录"},
                {"checkup","🩺","体检记录"},
                {"weight","⚖️","体重称量"},
                {"visit","🏥","门诊就医"},
                {"growth","🐾","成长记录"}};
        // A one-element array lets the card click handlers change the selection. A null or empty
        // type falls back to "vaccine". An unknown type highlights no card but is still sent
        // as-is.
        String[] selected={type!=null&&!type.isEmpty()?type:"vaccine"};
        LinearLayout[] cards=new LinearLayout[6];
        // 高亮当前选中的类型卡片
        Runnable highlight=()->{
            for(int i=0;i<types.length;i++){
                if(cards[i]==null)continue;
                boolean chosen=types[i][0].equals(selected[0]);
                cards[i].setBackground(CreamTheme.rounded(chosen?activity.theme.brandSoft:activity.theme.surface,activity.dp(16),activity.dp(chosen?2:1),chosen?activity.theme.brandDeep:activity.theme.line));
            }
        };
        LinearLayout first=row(activity.body());
        LinearLayout second=row(activity.body());
        // Indices 0–2 go in the first row and 3–5 in the second. The cards array and the types
        // table must both stay at six entries.
        for(int i=0;i<6;i++){
            LinearLayout card=vBox();card.setPadding(activity.dp(10),activity.dp(12),activity.dp(10),activity.dp(12));
            TextView emoji=activity.label(types[i][1],22);emoji.setGravity(Gravity.CENTER_HORIZONTAL);card.addView(emoji);
            TextView name=activity.label(types[i][2],13);name.setGravity(Gravity.CENTER_HORIZONTAL);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(name);
            int index=i;
            card.setOnClickListener(view->{selected[0]=types[index][0];highlight.run();});
            cards[i]=card;
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(activity.dp(4),activity.dp(4),activity.dp(4),activity.dp(4));
            (i<3?first:second).addView(card,p);
        }
        // The initial run shows the preselected type before any card is tapped.
        highlight.run();
        EditText titleInput=field("记录标题","例如：猫三联年度加强针 / 日常称重",80);
        EditText weightInput=field("体重 kg（称重必填，其余选填）","例如：4.2",12);
        weightInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Calendar today=Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        // Calendar.MONTH is zero-based, so March gives 2 and is written as "03". Locale.ROOT keeps
        // the digits ASCII whatever the device locale is. "Today" always comes from the
        // Asia/Shanghai zone, not from the device zone.
        String[] date={String.format(Locale.ROOT,"%04d-%02d-%02d",today.get(Calendar.YEAR),today.get(Calendar.MONTH)+1,today.get(Calendar.DAY_OF_MONTH))};
        Button dateButton=activity.button("记录日期　"+date[0],()->new DatePickerDialog(activity,(picker,year,month,dayOfMonth)->{
            // The picker also reports a zero-based month, so the same +1 applies here.
            date[0]=String.format(Locale.ROOT,"%04d-%02d-%02d",year,month+1,dayOfMonth);
            // The lambda is built before dateButton is assigned, so it cannot refer to that
            // variable. It finds the button by the tag set below instead. If the screen has since
            // been rebuilt, the lookup returns null and only date[0] changes.
            Button shown=(Button)activity.body().findViewWithTag("health-date");
            if(shown!=null)shown.setText("记录日期　"+date[0]);
        },today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH)).show());
        dateButton.setTag("health-date");
        add(dateButton);
        EditText clinicInput=field("就诊机构（选填）","例如：瑞鹏宠物医院",80);
        EditText noteInput=field("备注说明（选填）","记录用药、反应或医嘱",300);
        Button[] saveButton={null};
        add(saveButton[0]=activity.button("保存记录",()->{
            String kind=selected[0];
            String recordTitle=value(titleInput);
            // Only weight records get a default title. Every other type needs one typed in.
            if(recordTitle.isEmpty()&&"weight".equals(kind))recordTitle="日常称重";
            if(recordTitle.isEmpty()){activity.toast("请填写记录标题");return;}
            String weightText=value(weightInput);
            Double weight;
            if(!weightText.isEmpty()){
                try{
                    double parsed=Double.parseDouble(weightText);
                    // Double.parseDouble accepts "NaN" and "Infinity". NaN fails every comparison,
                    // so it would pass the range test without the explicit isNaN check.
                    if(Double.isNaN(parsed)||Double.isInfinite(parsed)||parsed<0.01||parsed>300.0){activity.toast("请输入有效的体重数值（0.01–300 kg）");return;}
                    weight=parsed;
                }catch(NumberFormatException e){activity.toast("请输入有效的体重数值（例如 4.2）");return;}
            }else{
                if("weight".equals(kind)){activity.toast("体重称量记录请填写体重（kg）");return;}
                weight=null;
            }
            String clinicText=value(clinicInput),noteText=value(noteInput),recordedOn=date[0];
            // recordTitle may be reassigned above, so the lambda captures this copy instead.
            String titleText=recordTitle;
            Double weightKG=weight;
            request(saveButton[0],()->{
                JSONObject body=obj("type",kind,"title",titleText,"recordedOn",recordedOn,"clinic",clinicText,"note",noteText);
                // A blank weight leaves weightKG out of the body entirely rather than sending
                // null.
                if(weightKG!=null)body.put("weightKG",weightKG);
                return activity.api.post("/v1/pets/"+str(pet,"id")+"/health-records",body);
            },saved->{activity.toast("健康记录已保存");healthRecords(pet);});
        }));
        link(activity.body(),"返回健康记录",()->healthRecords(pet));
    }
}

/*
 * Lists prepaid cards of one type fetched from a server and walks the user through ordering a
 * quantity of one of them. onCreate reads the launching bundle, init_contant turns a comma list of
 * allowed types into up to four filter buttons, and init_data sends a Base64-encoded query whose
 * XML reply is decoded into a flat list that showTableLayout lays out as a two-column grid.
 * Tapping a card copies its values into the selection fields and opens a quantity dialog. Its
 * Create button prices the order from the rate table in check_validation, and the pin dialog then
 * sends the order and, on success, opens RequestActivity. The launching bundle is shared state: it
 * is read throughout, changed in place and passed on to every activity started here.
 */
package com.dravenix.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PrepaidCard extends AppCompatActivity {
    /**
     * Quantity chosen in the buy dialog. promot_recharge resets it to 1; check_validation scales
     * the cost by it, and promot_pin and the order request read it. showTableLayout declares its
     * own local cnt, so the grid never changes this field.
     */
    int cnt=1;
    Bundle bundle;
    TableLayout table;
    TextView lblMsg;
    /**
     * Parallel arrays filled by showTableLayout and indexed by card number. Each card's text views
     * carry that number as their view id, which is how a tap finds the card's values again.
     */
    String []amount,operator,remarks,arr_opt_id,arr_type_id,arr_prefix;
    /**
     * Space-separated tag names. They are sent Base64-encoded with the list query and split again
     * to read each info element's children in this exact order, so every card arrives as six
     * values: amount, operator, remarks, opt_id, type_id, prefix.
     */
    String header="amount operator remarks opt_id type_id prefix";
    BCL bcl=new BCL();
    Button btnOne,btnTwo,btnThree,btnFour;
    /**
     * prefix and type_id hold the tapped card's values. type_id starts as the launch type and is
     * overwritten on every tap by promts_card.
     */
    String id="0",prefix,type_id;
    /**
     * Total price for the chosen quantity. Only check_validation sets it, and it keeps its
     * previous value when no rate entry matches.
     */
    double cost=0;
    /**
     * Type filter for the list query. It is null when the bundle has no type_id, and sql_int then
     * sends null.
     */
    String id_type="";
    String amt="",opt="",rem="",opt_id;
    /**
     * Index 0 is an all-types slot holding 0. Index k holds the type shown on button k, so the
     * four buttons read indexes 1 to 4.
     */
    Integer[] act_type;
    String[] type_name;
    /**
     * Copied from the matching rate entry's check_pre. 0 hides the pin field and sends a
     * placeholder pin; 1 makes the pin mandatory.
     */
    Integer req_pin=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepaid_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Extras of the launching intent. Later steps read lists from it and write keys into it
        // before passing it on.
        bundle=this.getIntent().getExtras();
        table=findViewById(R.id.tblPackage);
        lblMsg=findViewById(R.id.lblMsg);

        btnOne=findViewById(R.id.btnOne);
        btnTwo=findViewById(R.id.btnTwo);
        btnThree=findViewById(R.id.btnThree);
        btnFour=findViewById(R.id.btnFour);
        // Must run before any button is tapped, because the click handlers read act_type, which it
        // fills.
        init_contant();
        try{
            // If type_id is missing, getString returns null and the first equals throws
            // NullPointerException. The catch then shows the all-cards title, and id_type has
            // already been set to null.
            id_type=bundle.getString("type_id");
            type_id=bundle.getString("type_id");
            // Only the four known type ids set a title. Any other value leaves lblMsg with its
            // layout text.
            if(bundle.getString("type_id").equals("10")){
                lblMsg.setText("Recharge Card");
            }else if(bundle.getString("type_id").equals("11")){
                lblMsg.setText("Data Card");
            }else if(bundle.getString("type_id").equals("12")){
                lblMsg.setText("Calling Card");
            }else if(bundle.getString("type_id").equals("13")){
                lblMsg.setText("VPN Card");
            }
        }catch(Exception ex){
            lblMsg.setText("All Prepaid Card");
        }

        // Each filter button restarts this activity with its type written into the shared bundle.
        // onCreate of the new start then reads the type and reloads the list.
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrepaidCard.this, PrepaidCard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // act_type[1] exists only when apps_info listed at least one type, which is also
                // the only case in which this button is visible.
                bundle.putString("type_id",String.valueOf(act_type[1]));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrepaidCard.this, PrepaidCard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putString("type_id",String.valueOf(act_type[2]));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        btnThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrepaidCard.this, PrepaidCard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putString("type_id",String.valueOf(act_type[3]));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        btnFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PrepaidCard.this, PrepaidCard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putString("type_id",String.valueOf(act_type[4]));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        // Runs last so the title and filter buttons are in place before the asynchronous reply
        // fills the table.
        init_data();
    }
    /**
     * Reads entry 14 of apps_info as a comma list of type ids. For example, "10,12" makes btnOne
     * "Recharge Card" and btnTwo "Calling Card", with act_type {0,10,12}. Buttons beyond the list
     * stay hidden. A fifth or later id has no button, and its act_type slot stays null. A
     * non-numeric id makes Integer.valueOf throw, and nothing in this method or in onCreate
     * catches it.
     */
    public void init_contant(){
        btnOne.setVisibility(View.GONE);
        btnTwo.setVisibility(View.GONE);
        btnThree.setVisibility(View.GONE);
        btnFour.setVisibility(View.GONE);

        String []typ=bundle.getStringArrayList("apps_info").get(14).split(",");
        act_type=new Integer[typ.length+1];
        type_name=new String[typ.length+1];
        act_type[0]=0;
        type_name[0]="--All--";

        for(int i=0;i<typ.length;i++){
            switch (i){
                case 0:
                    btnOne.setVisibility(View.VISIBLE);
                    act_type[i+1]=Integer.valueOf(typ[i]);
                    type_name[i+1]=get_type_text(typ[i]);
                    btnOne.setText(type_name[i+1]);
                    btnOne.setCompoundDrawablesWithIntrinsicBounds( get_type_img(typ[i]), 0, 0, 0);
                    break;
                case 1:
                    btnTwo.setVisibility(View.VISIBLE);
                    act_type[i+1]=Integer.valueOf(typ[i]);
                    type_name[i+1]=get_type_text(typ[i]);
                    btnTwo.setText(type_name[i+1]);
                    btnTwo.setCompoundDrawablesWithIntrinsicBounds( get_type_img(typ[i]), 0, 0, 0);
                    break;
                case 2:
                    btnThree.setVisibility(View.VISIBLE);
                    act_type[i+1]=Integer.valueOf(typ[i]);
                    type_name[i+1]=get_type_text(typ[i]);
                    btnThree.setText(type_name[i+1]);
                    btnThree.setCompoundDrawablesWithIntrinsicBounds( get_type_img(typ[i]), 0, 0, 0);
                    break;
                case 3:
                    btnFour.setVisibility(View.VISIBLE);
                    act_type[i+1]=Integer.valueOf(typ[i]);
                    type_name[i+1]=get_type_text(typ[i]);
                    btnFour.setText(type_name[i+1]);
                    btnFour.setCompoundDrawablesWithIntrinsicBounds( get_type_img(typ[i]), 0, 0, 0);
                    break;
            }
        }

    }
    /**
     * Returns the drawable for a type id, or 0 for an unknown id.
     * setCompoundDrawablesWithIntrinsicBounds treats 0 as no icon.
     */
    public int get_type_img(String input){
        switch (input){
            case "10":
                return R.drawable.rechargecard;
            case "11":
                return R.drawable.datacard;
            case "12":
                return R.drawable.callingcard;
            case "13":
                return R.drawable.vpncard;
        }
        return 0;
    }
    /**
     * Uses the same id-to-title mapping as onCreate. An unknown id gives an empty label.
     */
    public String get_type_text(String input){
        switch (input){
            case "10":
                return "Recharge Card";
            case "11":
                return "Data Card";
            case "12":
                return "Calling Card";
            case "13":
                return "VPN Card";
        }
        return "";
    }
    public void init_data() {
        // Clearing first leaves the table empty when the reply is empty, "0" or fails to parse.
        table.removeAllViews();
        // The base URL comes from bcl using entry 2 of usr_info. Only the type filter varies in
        // the stored-procedure call, and sql_int lets only an integer or the word null into it: "
        // 11 " becomes 11 and "abc" becomes null. The call, index -8 and the Base64 header are
        // appended as query parameters.
        final String url=bcl.getUrl(bundle.getStringArrayList("usr_info").get(2))
                .concat("&query=").concat(Base64.encodeToString(
                        "CALL sp_select_prepaid_card('', 0,".concat("0, 0, 0,".concat(sql_int(id_type)+", 1,'', '', -1, 50);")).getBytes(),Base64.DEFAULT))
                .concat("&index=-8")
                .concat("&header=")
                .concat(Base64.encodeToString(header.getBytes(),Base64.DEFAULT));

        MyAsyncTaskUrl task=new MyAsyncTaskUrl(new AsyncResponseUrl() {
            @Override
            public void processFinish(String output) {
                // An empty reply or "0" means no cards, and the cleared table is left as is.
                if(!output.trim().equals("") && !output.trim().equals("0")){
                    ArrayList<String> card_info=new ArrayList<>();
                    try {
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        // Entity references in the reply are left unexpanded while parsing.
                        builderFactory.setExpandEntityReferences(false);
                        DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                        InputSource inputSource = new InputSource();
                        inputSource.setCharacterStream(new StringReader(output));
                        Document document = documentBuilder.parse(inputSource);
                        String []arr_header=header.split("\\s");
                        NodeList nodeList = document.getElementsByTagName("all_info");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            // Each pass over all_info reads every info element in the document,
                            // not only those nested in that all_info.
                            NodeList nodelist_info = document.getElementsByTagName("info");
                            for (int a = 0; a < nodelist_info.getLength(); a++){
                                Element element = (Element) nodelist_info.item(a);
                                for (int b = 0; b < arr_header.length; b++){
                                    // For each header tag, the text of the first matching child is
                                    // decoded. A missing tag makes item(0) null, and
                                    // getCharacterDataFromElement then throws. That aborts the
                                    // whole parse, so no table is shown.
                                    card_info.add( getCharacterDataFromElement((Element) element.getElementsByTagName(arr_header[b].trim()).item(0)));
                                }
                            }
                        }
                        // The list length is six times the number of info elements read, with
                        // values in header order.
                        showTableLayout(card_info);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        },PrepaidCard.this,url,header,1);
        task.execute();
    }
    /**
     * Returns the trimmed value as a plain integer string, for example "007" gives "7". Null input
     * or non-numeric text gives the literal null, so the statement always receives a valid SQL
     * value.
     */
    private static String sql_int(String value){
        if(value==null){
            return "null";
        }
        try{
            return String.valueOf(Integer.parseInt(value.trim()));
        }catch(NumberFormatException ex){
            return "null";
        }
    }
    /**
     * Lays out the cards two per row: card, narrow white gap, card, followed by a separate blank
     * white row as spacing. The cards have weight 7 and the gap weight 1 in a stretched table. The
     * local cnt counts cards from 0 and becomes the view id that links each card's views to the
     * arrays.
     */
    public void showTableLayout(ArrayList<String> list){
        String amt,opt,rem,opt_id,typ_id,prix;
        amount=new String[list.size()];
        operator=new String[list.size()];
        remarks=new String[list.size()];
        arr_opt_id=new String[list.size()];
        arr_type_id=new String[list.size()];
        arr_prefix=new String[list.size()];
        try {
            int i = 0;
            int cnt = -1;
            // Cleared again here so that a repeated load never stacks rows under the old ones.
            table.removeAllViews();
            table.setStretchAllColumns(true);
            // Each table row shows two cards; every card takes six list entries
            while (i < list.size()) {
                cnt++;
                amt = list.get(i++);
                opt = list.get(i++);
                rem = list.get(i++);
                opt_id = list.get(i++);
                typ_id = list.get(i++);
                prix = list.get(i++);

                amount[cnt]=amt;
                operator[cnt]=opt;
                remarks[cnt]=rem;
                arr_opt_id[cnt]=opt_id;
                arr_type_id[cnt]=typ_id;
                arr_prefix[cnt]=prix;
                TableRow row = new TableRow(this);
                // The row weight of 15 covers the 7 + 1 + 7 weights of the three children added
                // below.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 15);
                row.setLayoutParams(lp);

                LinearLayout linear=new LinearLayout(this);
                GradientDrawable gradientDrawable1 = new GradientDrawable();
                gradientDrawable1.setColor(Color.WHITE);
                gradientDrawable1.setStroke(1, 0xCC000000);
                linear.setBackground(gradientDrawable1);

                linear.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                linear.setOrientation(LinearLayout.VERTICAL);
                // Fixed 350-pixel card height, with zero width so the weight alone decides the
                // column share.
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,350,7);
                linear.setLayoutParams(layoutParams);

                TextView txt=new TextView(this);
                txt.setTextSize(25);
                txt.setPadding(15,15,0,0);
                txt.setTextColor(Color.WHITE);
                txt.setText("  "+amt);
                // Binds the amount view to this card's number, so tapping it opens the quantity
                // dialog for this card.
                promts_card(txt,cnt);
                // setBounds is required here because setCompoundDrawables, unlike the
                // IntrinsicBounds variant, draws with the bounds it is given. The operator icon
                // appears 110 pixels square left of the amount.
                Drawable img = ContextCompat.getDrawable(this, get_opretator_img(opt_id));
                img.setBounds( 0, 0, 110, 110 );
                txt.setCompoundDrawables( img, null, null, null );

                linear.addView(txt);

                txt=new TextView(this);
                txt.setTextSize(20);
                txt.setGravity(Gravity.CENTER);
                txt.setTextColor(Color.WHITE);
                txt.setText(opt);
                promts_card(txt,cnt);
                linear.addView(txt);

                txt=new TextView(this);
                txt.setTextSize(15);
                txt.setGravity(Gravity.CENTER);
                txt.setPadding(10,0,10,0);
                txt.setTextColor(Color.WHITE);
                txt.setText(rem);
                promts_card(txt,cnt);
                linear.addView(txt);

                txt.setId(cnt);
                txt.setClickable(true);
                promts_card(txt,cnt);
                row.addView(linear);


                linear=new LinearLayout(this);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.WHITE);
                gradientDrawable.setStroke(1, 0xCC000000);
                linear.setBackground(gradientDrawable);
                linear.setBackgroundColor(Color.WHITE);
                linear.setOrientation(LinearLayout.HORIZONTAL);
                // White spacer between the two cards, 300 pixels high and with weight 1 against
                // each card's 7.
                layoutParams = new TableRow.LayoutParams(0,300,1);
                linear.setLayoutParams(layoutParams);

                row.addView(linear);
                // The second card of the row. With an odd card count the list runs out, for
                // example 18 values give three cards. Row two holds card 2, then list.get throws
                // IndexOutOfBoundsException, the catch logs it, and the still-empty right-hand
                // layout is added, so the lone card sits on the left and the loop ends.
                try {
                    linear=new LinearLayout(this);
                    linear.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    linear.setOrientation(LinearLayout.VERTICAL);
                    layoutParams = new TableRow.LayoutParams(0,350,7);
                    linear.setLayoutParams(layoutParams);
                    // Advances to the next card number so the right-hand card's views get their
                    // own id.
                    cnt++;
                    amt = list.get(i++);
                    opt = list.get(i++);
                    rem = list.get(i++);
                    opt_id = list.get(i++);
                    typ_id = list.get(i++);
                    prix = list.get(i++);

                    amount[cnt]=amt;
                    operator[cnt]=opt;
                    remarks[cnt]=rem;
                    arr_opt_id[cnt]=opt_id;
                    arr_type_id[cnt]=typ_id;
                    arr_prefix[cnt]=prix;

                    txt=new TextView(this);
                    txt.setTextSize(25);
                    txt.setPadding(15,15,0,0);
                    txt.setTextColor(Color.WHITE);
                    txt.setText("  "+amt);
                    img = ContextCompat.getDrawable(this, get_opretator_img(opt_id));
                    img.setBounds( 0, 0, 110, 110 );
                    txt.setCompoundDrawables( img, null, null, null );
                    linear.addView(txt);
                    promts_card(txt,cnt);

                    txt=new TextView(this);
                    txt.setTextSize(20);
                    txt.setGravity(Gravity.CENTER);
                    txt.setTextColor(Color.WHITE);
                    txt.setText(opt);
                    linear.addView(txt);
                    promts_card(txt,cnt);

                    txt=new TextView(this);
                    txt.setTextSize(15);
                    txt.setPadding(10,0,10,0);
                    txt.setGravity(Gravity.CENTER);
                    txt.setTextColor(Color.WHITE);
                    txt.setText(rem);
                    linear.addView(txt);
                    promts_card(txt,cnt);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                row.addView(linear);


                // Adds the card row, then a white row holding one blank text view, giving vertical
                // space between card rows.
                table.addView(row);
                row=new TableRow(this);
                lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 15);
                row.setLayoutParams(lp);
                row.setBackgroundColor(Color.WHITE);
                txt=new TextView(this);
                txt.setTextSize(15);
                txt.setBackgroundColor(Color.WHITE);
                txt.setTextColor(Color.WHITE);
                txt.setText(" ");
                row.addView(txt);
                table.addView(row);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the card number as the view id so the listener can read it back through getId. All
     * three text views of a card therefore open the same selection. The listener copies that
     * card's six values into the selection fields before promot_recharge reads them; an id outside
     * the arrays throws and is only logged.
     */
    public void promts_card(TextView txt,int cnt){
        txt.setId(cnt);
        txt.setClickable(true);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    int id = v.getId();
                    amt=amount[id];
                    opt=operator[id];
                    rem=remarks[id];
                    opt_id=arr_opt_id[id];
                    type_id=arr_type_id[id];
                    prefix=arr_prefix[id];

                    promot_recharge();
                }catch(Exception ig){
                    ig.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the decoded text of the element's first child when that child is text or CDATA. An
     * empty element or one starting with a child element gives "". A null element throws
     * NullPointerException.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return ascii_string(cd.getData());
        }
        return "";
    }
    // Decodes text sent as dash-separated character codes
    public static String ascii_string(String input) {
        String out="";
        try {
            // Each dash-separated part is read as a decimal code and becomes one char, so "72-105"
            // gives "Hi". A part that is not a number stops decoding and returns what was built so
            // far. Empty input therefore gives "".
            String[] array = input.split("-");
            for (int i = 0; i < array.length; i++) {
                out += Character.toString((char) Integer.parseInt(array[i]));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return out;
    }

    public void promot_recharge() {
        // The dialog's count starts at 1, and cnt is the count that Create prices.
        cnt=1;
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.pormpts_card, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        TextView lblTtl = promptsView.findViewById(R.id.lblTtl);
        TextView lblOpt = promptsView.findViewById(R.id.lblOpt);
        final TextView lblAmt = promptsView.findViewById(R.id.lblAmt);
        TextView lblDes = promptsView.findViewById(R.id.lblDes);
        final TextView lblCnt = promptsView.findViewById(R.id.lblCnt);
        final TextView lblError = promptsView.findViewById(R.id.lblError);
        // The dialog title repeats the activity's current title, and amount, operator and remarks
        // come from the fields promts_card just set.
        lblTtl.setText(lblMsg.getText());
        lblOpt.setText(opt);
        lblAmt.setText(amt);
        lblDes.setText(rem);

        Button btnMns=promptsView.findViewById(R.id.btnMinus);

        Button btnPls=promptsView.findViewById(R.id.btnPlus);

        // Plus reads the count back from the label and does not trust the field. The shown amount
        // is count times the unit amount: with amount "50" and a count of 3, it shows 150.0.
        btnPls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    cnt=Integer.parseInt(lblCnt.getText().toString().trim());
                    cnt++;
                    lblCnt.setText(String.valueOf(cnt));
                    lblAmt.setText(String.valueOf(cnt*Double.valueOf(amt)));
                }catch (Exception ef){
                    ef.printStackTrace();
                }
            }
        });

        btnMns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    cnt=Integer.parseInt(lblCnt.getText().toString().trim());
                    // Minus never goes below 1. At 1 it rewrites the same count and amount.
                    if(cnt>1){
                        cnt--;
                    }
                    lblCnt.setText(String.valueOf(cnt));
                    lblAmt.setText(String.valueOf(cnt*Double.valueOf(amt)));
                }catch (Exception ef){
                    ef.printStackTrace();
                }
            }
        });


        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            // Left empty on purpose. The real handler is attached after show, so
                            // this button does not dismiss the dialog on its own.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns the button only after show. Replacing its listener keeps the dialog
        // open when validation fails, whereas a builder listener would dismiss it on every tap.
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new CustomListener(alertDialog,lblError));
    }
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final TextView lblError;
        public CustomListener(Dialog dialog,TextView lblError) {
            this.dialog = dialog;
            this.lblError=lblError;
        }
        @Override
        public void onClick(View v) {
            try{
                // A result of 1 means balance plus credit is below the cost. The error is shown
                // and the dialog stays open. Otherwise the pin dialog opens and this one is
                // cancelled. An exception from reading the rate table is logged and also closes
                // the dialog.
                if(check_validation(opt_id, type_id)==1){
                    lblError.setError("Insuficent reseller balance.");
                    return;
                }else{
                    promot_pin();
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }
            dialog.cancel();
        }
    }
    /**
     * Shows the order summary: total face value as unit amount times quantity, the quantity, and
     * the cost, which check_validation must already have computed. The pin row is hidden when
     * req_pin is 0.
     */
    public void promot_pin() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.card_pin, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        TextView lblTtl = promptsView.findViewById(R.id.lblTtl);
        TextView lblOpt = promptsView.findViewById(R.id.lblOpt);
        TextView lblAmt = promptsView.findViewById(R.id.lblAmt);
        TextView lblDes = promptsView.findViewById(R.id.lblDes);
        TextView lblQty = promptsView.findViewById(R.id.lblQty);
        TextView lblCst = promptsView.findViewById(R.id.lblCst);
        lblTtl.setText(lblMsg.getText());
        lblOpt.setText(opt);
        // Float arithmetic on the unit amount, so "50" with quantity 3 shows "150.0".
        lblAmt.setText(String.valueOf(Float.valueOf(amt) * cnt));
        lblDes.setText(rem);
        lblQty.setText(String.valueOf(cnt));
        lblCst.setText(String.valueOf(cost));

        TextView lblPin=promptsView.findViewById(R.id.lblPin);
        final EditText txtPin=promptsView.findViewById(R.id.txtPin);

        if(req_pin==0){
            lblPin.setVisibility(View.GONE);
            txtPin.setVisibility(View.GONE);
        }

        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Comfirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Uses the same replace-after-show pattern as promot_recharge, so CustomListenerPin
        // decides when this dialog closes.
        theButton.setOnClickListener(new CustomListenerPin(alertDialog,txtPin));

    }

    /**
     * Scans rate_info for the first entry matching the card and sets cost and req_pin from it.
     * Returns 1 only when that cost exceeds balance plus credit, which are usr_info entries 9 and
     * 7. When nothing matches it returns 0 and leaves cost and req_pin unchanged. A non-numeric
     * field, or a list whose length is not a multiple of 16, throws to the caller.
     */
    public int check_validation(String opt_id,String typ_id){
        double recharge_amount=Double.valueOf(amt);
        int amount_accept=0;
        // rate_info is a flat list holding 16 values per rate entry
        for(int i=0;i<bundle.getStringArrayList("rate_info").size();){
            String id,status,service_id,provider_id,service_type,operator_id,oper_com,distr_com,agent_com,min_amt,max_amt,min_len,max_len,check_pre,prefix,rate_type;
            id=bundle.getStringArrayList("rate_info").get(i++);
            status=bundle.getStringArrayList("rate_info").get(i++);
            service_id=bundle.getStringArrayList("rate_info").get(i++);
            provider_id=bundle.getStringArrayList("rate_info").get(i++);
            service_type=bundle.getStringArrayList("rate_info").get(i++);
            operator_id=bundle.getStringArrayList("rate_info").get(i++);
            oper_com=bundle.getStringArrayList("rate_info").get(i++);
            distr_com=bundle.getStringArrayList("rate_info").get(i++);
            agent_com=bundle.getStringArrayList("rate_info").get(i++);
            min_amt=bundle.getStringArrayList("rate_info").get(i++);
            max_amt=bundle.getStringArrayList("rate_info").get(i++);
            min_len=bundle.getStringArrayList("rate_info").get(i++);
            max_len=bundle.getStringArrayList("rate_info").get(i++);
            check_pre=bundle.getStringArrayList("rate_info").get(i++);
            prefix=bundle.getStringArrayList("rate_info").get(i++);
            rate_type=bundle.getStringArrayList("rate_info").get(i++);
            // An entry is used only when its service_id is 5, its service type equals the card's
            // type, its operator equals the card's operator, its status is 0, and its min and max
            // amounts include the unit amount.
            if(Integer.valueOf(service_id)==5){
                if(Integer.valueOf(typ_id).intValue()==Integer.valueOf(service_type).intValue()) {
                    if (Integer.valueOf(opt_id).intValue() == Integer.valueOf(operator_id).intValue()) {
                        if(Integer.valueOf(status)==0) {
                            if(Double.valueOf(min_amt)<=recharge_amount) {
                                if (Double.valueOf(max_amt)>=recharge_amount) {
                                    double ad=0.0,dis=0.0;
                                    // When rate_type is "1", the commissions are percentages of
                                    // the operator-rated amount. With amount 100, oper_com 0.98,
                                    // distr_com 2 and agent_com 1: dis = 0.98*100*2/100 = 1.96 and
                                    // ad = 0.98. Any other rate_type takes both commissions as
                                    // flat values.
                                    if(rate_type.equals("1")){
                                        if(Double.valueOf(distr_com)!=0) {
                                            dis=Double.valueOf(oper_com)*recharge_amount*Double.valueOf(distr_com)/100;
                                        }
                                        if(Double.valueOf(agent_com)!=0) {
                                            ad=Double.valueOf(oper_com)*recharge_amount*Double.valueOf(agent_com)/100;
                                        }
                                    }else{
                                        dis=Double.valueOf(distr_com);
                                        ad=Double.valueOf(agent_com);
                                    }
                                    // Continuing the example: costs = 100*0.98 + 0.98 - 1.96 =
                                    // 97.02 per card. With a quantity of 2, cost is 194.04.
                                    double costs=recharge_amount*Double.valueOf(oper_com)+ad-dis;
                                    cost=costs*cnt;
                                    // req_pin is set even when the balance check then fails.
                                    req_pin=Integer.valueOf(check_pre);
                                    double balance=Double.valueOf(bundle.getStringArrayList("usr_info").get(9).trim());
                                    double credit=Double.valueOf(bundle.getStringArrayList("usr_info").get(7).trim());
                                    // Both outcomes end the scan, so later matching entries are
                                    // never considered.
                                    if(balance+credit<cost){
                                        amount_accept=1;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return amount_accept;
    }

    class CustomListenerPin implements View.OnClickListener {
        private final Dialog dialog;
        private final EditText txtPin;
        public CustomListenerPin(Dialog dialog,EditText txtPin) {
            this.dialog = dialog;
            this.txtPin = txtPin;
        }
        @Override
        public void onClick(View v) {
            try{
                // With req_pin 1, an empty pin shows an error and keeps the dialog open. The order
                // is only sent from the else branch.
                if(req_pin == 1 && txtPin.getText().toString().trim().length()==0) {
                    txtPin.setError("Provide your pin.");
                    return;
                }else{
                    // The order request carries the session values, quantity, operator, product
                    // 13, unit amount, computed cost and type. The remaining parameters are taken
                    // from fixed positions of usr_info.
                    String url = bcl.getUrl(bundle.getStringArrayList("usr_info").get(2))
                            .concat("&session_id=").concat(bundle.getStringArrayList("usr_info").get(46))
                            .concat("&session_key=").concat(bundle.getStringArrayList("usr_info").get(47))
                            .concat("&_quentity=").concat(String.valueOf(cnt))
                            .concat("&_opt_id=").concat(opt_id)
                            .concat("&_product_id=").concat("13")
                            .concat("&_amount=").concat(amt)
                            .concat("&_cost=").concat(String.valueOf(cost))
                            .concat("&lavel=").concat(bundle.getStringArrayList("usr_info").get(10))
                            .concat("&reseller_id=").concat(bundle.getStringArrayList("usr_info").get(1))
                            .concat("&_type_id=").concat(type_id)
                            .concat("&tan_pass=").concat(bundle.getStringArrayList("usr_info").get(5));
                    if (req_pin==1) {
                        url = url.concat("&pin=").concat(txtPin.getText().toString().trim());
                    } else {
                        // When no pin is required a fixed placeholder is sent, so the pin
                        // parameter is always present.
                        url += "&pin=****";
                    }
                    // Newlines are stripped from the whole URL, including any carried in by the
                    // usr_info and apps_info values, before index -9 is appended.
                    String url2 =url.concat("&mac=").concat(bundle.getStringArrayList("usr_info").get(6))
                            .concat("&rpt=" + bundle.getStringArrayList("usr_info").get(56).trim())
                            .concat("&sts_id=" + bundle.getStringArrayList("apps_info").get(6).trim())
                            .concat("&frm_nft=" + bundle.getStringArrayList("apps_info").get(4).trim())
                            .concat("&eml_nft=" + bundle.getStringArrayList("apps_info").get(13).trim())
                            .replace("\n", "")
                            .concat("&index=-9");
                    MyAsyncTaskUrl task = new MyAsyncTaskUrl(new AsyncResponseUrl() {
                        @Override
                        public void processFinish(String output) {
                            try {
                                // Any reply containing "success", in any letter case, counts as
                                // success. RequestActivity then receives the bundle with Request
                                // "Flexi", the message as msg and ser_tag 0. Any other reply is
                                // shown as-is in lblMsg.
                                if (output.toLowerCase().contains("success")) {
                                    lblMsg.setText("Information has been successfully saved.");

                                    Intent intent = new Intent(PrepaidCard.this, RequestActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    bundle.putString("Request","Flexi");
                                    bundle.putString("msg",lblMsg.getText().toString());
                                    bundle.putInt("ser_tag", 0);
                                    intent.putExtras(bundle);
                                    startActivity(intent);

                                } else {
                                    lblMsg.setText(output);
                                }
                            } catch (Exception ex) {
                                lblMsg.setText(output.trim());
                                ex.printStackTrace();
                            }
                        }
                    }, PrepaidCard.this, url2, "", 2);
                    task.execute();

                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // The dialog closes as soon as the request is started, without waiting for the reply.
            // Only the empty-pin return above skips this.
            dialog.cancel();
        }
    }
    /**
     * Maps a trimmed operator id to its icon. Ids 14 to 37 have their own drawable and anything
     * else gets opt_blank. A null id throws.
     */
    private int get_opretator_img(String opt){
        switch(opt.trim()){
            case "14":
                return R.drawable._14;
            case "15":
                return R.drawable._15;
            case "16":
                return R.drawable._16;
            case "17":
                return R.drawable._17;
            case "18":
                return R.drawable._18;
            case "19":
                return R.drawable._19;
            case "20":
                return R.drawable._20;
            case "21":
                return R.drawable._21;
            case "22":
                return R.drawable._22;
            case "23":
                return R.drawable._23;
            case "24":
                return R.drawable._24;
            case "25":
                return R.drawable._25;
            case "26":
                return R.drawable._26;
            case "27":
                return R.drawable._27;
            case "28":
                return R.drawable._28;
            case "29":
                return R.drawable._29;
            case "30":
                return R.drawable._30;
            case "31":
                return R.drawable._31;
            case "32":
                return R.drawable._32;
            case "33":
                return R.drawable._33;
            case "34":
                return R.drawable._34;
            case "35":
                return R.drawable._35;
            case "36":
                return R.drawable._36;
            case "37":
                return R.drawable._37;
            default:
                return R.drawable.opt_blank;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation starts BaseActivity with tab_id 0 in the shared bundle and finishes
            // this activity, so Back does not return to the card list.
            case android.R.id.home:
                Intent i = new Intent(PrepaidCard.this, BaseActivity.class);
                bundle.putInt("tab_id",0);
                i.putExtras(bundle);
                startActivity(i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

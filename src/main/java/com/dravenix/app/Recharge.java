/*
 * Builds a request form for service ids 1 to 4 from two string lists in the launch extras:
 * "usr_info", read at fixed indexes for length limits, lists and options, and "rate_info", a flat
 * list of 16-field rate records. onCreate reads the extras into fields, fills the service,
 * operator and type arrays, then wires three chained spinners: picking a service rebuilds the
 * operator list, and picking an operator rebuilds the type list. For mobile recharge, the first
 * three digits of the number can pick the operator from the rate prefixes. On submit,
 * check_validation finds the matching rate record and sets cost and req_pin. The same Bundle,
 * extended with the chosen ids, names, images and inputs, then goes to Confirmation.
 */
package com.dravenix.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class Recharge extends AppCompatActivity {
    // General vars
    Bundle b;
    BCL bcl = new BCL();
    TextView lblTitel, lblMsg;
    EditText txtAmt, txtDes;
    AutoCompleteTextView txtNum, txtMon;
    Spinner spinSrv, spinOpt, spinType, spinMnt, spinYer;
    Button btnSubmit;
    LinearLayout lnrMon, lnrDes, lnrMain;
    /**
     * id_srv, id_opt and id_type start as the launch extras and are overwritten by the spinner
     * listeners. req_pin is set by check_validation from the matched record's check_pre field and
     * forwarded on submit.
     */
    Integer id_srv, id_opt, id_type, req_pin = 0;
    /**
     * Provider id of the selected operator, copied from pro_id in the operator listener.
     * check_validation matches it against each record's provider_id, and the value 12 lets any
     * service_type match.
     */
    Integer id_pro = 0;
    String name_srv, name_opt, name_type;
    Integer img_srv, img_opt, img_type;
    /**
     * Parallel arrays indexed by spinner position: entry i of srv_id, srv_name and srv_img
     * describe one service, and the operator and type arrays work the same way. Adapters and
     * listeners index them with one position, so each group must be rebuilt together.
     */
    String[] srv_name, opt_name, type_name;
    String[] m_name, y_name;
    String month_name, year_name;
    Integer[] srv_id, opt_id, pro_id, type_id;
    Integer[] srv_img, opt_img, type_img;
    Integer sel_srv, sel_opt, sel_type;
    /**
     * Total computed by check_validation as amount plus agent charge minus distributor charge,
     * then sent to Confirmation as a string.
     */
    Double cost = 0.00;
    /**
     * Number suggestions for txtNum, split on commas from a usr_info entry.
     */
    String[]NUMBER;
    String amount ="", desc ="";
    boolean flag;
    /**
     * Counts operator selections. The two TextWatchers auto-select an operator only while the
     * count is 0 or 1, and reset it to 0 when they do. If the listener fires for the initial
     * selection the count becomes 1, so one manual pick raises it to 2 and auto-selection stops.
     */
    int exe_flag = 0;
    /**
     * Twelve dropdown suggestions for txtMon, built in onCreate: each is a month name followed by
     * a space and the unchanged text of usr_info entry 61.
     */
    String[] mon_des = new String[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Shows the Up arrow; its press is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extras must be present, because b is dereferenced at once and every init_ method
        // below reads usr_info from it.
        b = getIntent().getExtras();
        // getInt returns 0 for a missing key, which matches none of the service branches below.
        id_srv = b.getInt("id_srv");
        id_opt = b.getInt("id_opt");
        id_type = b.getInt("id_type");
        amount = b.getString("amount");
        desc = b.getString("desc");
        flag = b.getBoolean("flag");

        // Order matters: init_service and init_operator fill the arrays the service and operator
        // adapters read, and init_operator filters by the id_srv just read.
        init_service();
        init_operator();
        init_type();
        init_data();

        spinSrv  = findViewById(R.id.spinSrv);
        spinOpt  = findViewById(R.id.spinOpt);
        spinType = findViewById(R.id.spinType);

        lblTitel = findViewById(R.id.lblTitel);
        lblMsg   = findViewById(R.id.lblMsg);
        txtNum   = findViewById(R.id.txtNum);
        txtAmt   = findViewById(R.id.txtAmt);
        txtDes   = findViewById(R.id.txtDes);
        txtMon   = findViewById(R.id.txtMon);
        btnSubmit= findViewById(R.id.btnSubmit);
        lnrMon   = findViewById(R.id.lnrMon);
        lnrDes   = findViewById(R.id.lnrDes);
        lnrMain  = findViewById(R.id.lnrMain);
        spinMnt  = findViewById(R.id.spinMnt);
        spinYer  = findViewById(R.id.spinYer);

        // Both optional rows start hidden. The branches below show lnrMon for a typed month or
        // routing number, or lnrMain in the bill pay case whose submit path reads the month and
        // year spinners.
        lnrMon.setVisibility(View.GONE);
        lnrMain.setVisibility(View.GONE);

        //=============================================================
        /*/ Mobile Recharge / Mobile Banking
        /=============================================================*/
        if ( (id_srv == 1 )  || (id_srv == 2 )){
            // usr_info entry 60 holds comma-separated maximum lengths, one slot per service: slot
            // 0 for id 1, slot 1 for id 2, slot 2 for id 3 and slot 3 for id 4. For example
            // "11,11,17,20" caps a mobile banking number at 11 characters. The slot must parse as
            // an integer.
            if(id_srv == 1){
                // Mobile recharge number maximum length
                txtNum.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(Integer.valueOf(b.getStringArrayList("usr_info").get(60).split(",")[0]))});
            } else{
                txtNum.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(Integer.valueOf(b.getStringArrayList("usr_info").get(60).split(",")[1]))});
            }
            // Mobile services take only a number and an amount, so the description field and its
            // row are hidden. An empty "des" is still sent on submit.
            txtNum.setHint("Mobile Number");
            txtAmt.setHint("Amount");
            txtDes.setVisibility(View.GONE);
            lnrDes.setVisibility(View.GONE);
        }
        //=============================================================
        /*/ General Banking
        /=============================================================*/
        else if ( id_srv == 3 ){
            // Account transfer takes a number, an amount and a branch name, with the branch capped
            // at 45 characters.
            txtNum.setHint("Account Number");
            txtAmt.setHint("Transfer Amount");
            txtDes.setHint("Branch Name");
            txtNum.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(Integer.valueOf(b.getStringArrayList("usr_info").get(60).split(",")[2]))});
            txtDes.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(45)});
            // Routing option status
            if ( b.getStringArrayList("usr_info").get(62).equals("1")){
                // lnrMon is reused for routing here: txtMon takes the routing number, which submit
                // sends as rut_mon.
                lnrMon.setVisibility(View.VISIBLE);
                txtMon.setHint("Routing Number");
            }
        }
        //=============================================================
        /*/ Bill Pay
        /=============================================================*/
        else if ( id_srv == 4 ) {
            // For bill pay, the description field carries a customer mobile number limited to 11
            // characters.
            txtNum.setHint("Customer ID/ Bill No");
            txtAmt.setHint("Bill Amount");
            txtDes.setHint("Customer Mobile");
            txtNum.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(Integer.valueOf(b.getStringArrayList("usr_info").get(60).split(",")[3]))});
            txtDes.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(11)});
            // Bill month input option status
            if ( b.getStringArrayList("usr_info").get(59).equals("0")){
                // Typed month: txtMon offers the mon_des suggestions, and submit sends its text as
                // rut_mon. The same entry-59 test is repeated in the submit handler, so the value
                // sent matches the row shown here.
                lnrMon.setVisibility(View.VISIBLE);
                txtMon.setHint("Bill Month");
            } else{
                // Otherwise the month comes from the month and year spinners, which submit joins
                // as "month year".
                lnrMain.setVisibility(View.VISIBLE);
            }
        }

        // Bill messages
        lblMsg.setText(desc);
        // amount and desc come from the extras, so a screen reopened with a prefilled bundle shows
        // them again.
        txtAmt.setText(amount);

        // Month hints
        mon_des[0] = "January ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[1] = "February ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[2] = "March ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[3] = "April ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[4] = "May ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[5] = "June ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[6] = "July ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[7] = "August ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[8] = "September ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[9] = "October ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[10]= "November ".concat(b.getStringArrayList("usr_info").get(61));
        mon_des[11]= "December ".concat(b.getStringArrayList("usr_info").get(61));

        // Feeds the twelve mon_des strings to txtMon as dropdown suggestions.
        ArrayAdapter<String> monthdesAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, mon_des);
        txtMon.setAdapter(monthdesAdapter);

        //=============================================================
        /*/ AutocompleteTextView for number option
        /=============================================================*/
        setTitle(b.getStringArrayList("usr_info").get(19));

        // String b val to String array conveter
        NUMBER = b.getStringArrayList("usr_info").get(38).split(",");

        // Number adapter for autocomplete text view
        ArrayAdapter<String> autoAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, NUMBER);

        // txtNum is an AutoCompleteTextView, so typing shows matching entries from NUMBER below
        // the field.
        txtNum.setAdapter(autoAdapter);

        //=============================================================
        /*/ Month List Spinner
        /=============================================================*/
        spinMnt.setSelected(true);
        // m_name is filled by init_data earlier in onCreate. The catch only logs, so a failed
        // setup leaves this spinner without a listener and month_name unset.
        try{
            // Spinner exe area
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, m_name);

            // Drop down layout style
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinMnt.setAdapter(dataAdapter);
            spinMnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // month_name stays null until the spinner reports a selection; submit reads it
                    // for bill pay with spinner-based months.
                    month_name = m_name[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch(Exception ex){
            ex.printStackTrace();
        }

        //=============================================================
        /*/ Year List Spinner
        /=============================================================*/

        spinYer.setSelected(true);

        // Same setup as the month spinner, using the four y_name labels.
        try{
            // Spinner exe area
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, y_name);
            // Drop down layout style
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinYer.setAdapter(dataAdapter);
            spinYer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // year_name stays null until a selection is reported, like month_name.
                    year_name = y_name[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch(Exception ex){
            ex.printStackTrace();
        }

        //=============================================================
        /*/ Service Spinner
        /=============================================================*/
        spinSrv.setAdapter(new MyAdapterServ(Recharge.this, R.layout.custom, srv_name));
        // get_service_index returns 0 when id_srv is not in srv_id, so an unknown service falls
        // back to the first entry.
        sel_srv = get_service_index(id_srv);
        spinSrv.setSelection(sel_srv);

        // The title starts with the first service's name; the listener below replaces it with the
        // selected one.
        lblTitel.setText("Create a request for " + srv_name[0]);

        // Spinner exe area
        spinSrv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onCreate sets the fields, hints and limits for id_srv, so another service
                // reopens this screen for it.
                if (!srv_id[position].equals(id_srv)) {
                    // FLAG_ACTIVITY_CLEAR_TOP with the same class brings up a Recharge for the new
                    // service. b is changed in place, so this instance's bundle also carries the
                    // new id_srv afterward.
                    Intent intent = new Intent(Recharge.this, Recharge.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    b.putInt("id_srv", srv_id[position]);
                    b.putInt("id_opt", id_opt);
                    intent.putExtras(b);
                    startActivity(intent);
                }
                // Runs for every selection, including the initial one from setSelection: it
                // records the service, rebuilds the operator arrays for it and installs a new
                // operator adapter. init_operator must run before the adapter is built, because
                // the adapter draws from opt_name and opt_img.
                id_srv= srv_id[position];
                name_srv = srv_name[position];
                img_srv= srv_img[position];
                lblTitel.setText("Create a request for " + srv_name[position]);
                init_operator();
                spinOpt.setAdapter(new MyAdapterOpt(Recharge.this, R.layout.custom, opt_name));
                // Keeps the previously chosen operator if its id is in the new list; otherwise
                // position 0 is selected.
                sel_opt = get_operator_index(id_opt);
                spinOpt.setSelection(sel_opt);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //=============================================================
        /*/ Operator Spinner
        /=============================================================*/

        spinOpt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The four operator arrays share the position index, so these fields describe one
                // operator. The type list is rebuilt here, from id_srv, after every operator
                // change.
                id_pro= pro_id[position];
                id_opt= opt_id[position];
                name_opt = opt_name[position];
                img_opt = opt_img[position];
                init_type();
                spinType.setAdapter(new MyAdapterType(Recharge.this, R.layout.custom, type_name));
                // id_type, from the extras or the last type pick, is kept when it is in the new
                // list; otherwise position 0 is selected.
                sel_type = get_type_index(id_type);
                spinType.setSelection(sel_type);
                // Every operator selection, manual or programmatic, raises the count that gates
                // auto-selection in the TextWatchers.
                exe_flag++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //=============================================================
        /*/ Type Spinner
        /=============================================================*/

        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // These three fields feed check_validation and the Confirmation bundle.
                id_type= type_id[position];
                name_type = type_name[position];
                img_type = type_img[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //=============================================================
        /*/ Amount text watcher operator selection
        /=============================================================*/
        txtAmt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int start, int before, int count) {

            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // if id_srv is mobile recharge
                if( id_srv == 1 ){
                    // Reruns prefix detection when the amount changes, using the first three
                    // characters of the number already typed; "0151234" gives "015". A number
                    // pasted or completed past three characters can still get its operator picked
                    // once the amount is edited.
                    if ((exe_flag > -1) &&(exe_flag < 2)) {
                        String number = txtNum.getText().toString();
                        if (number.length() >= 3) {
                            String opt_code = number.substring(0,3);
                            // get_opt_id returns 0 when no rate prefix matches, and the selection
                            // is then left unchanged.
                            int id = get_opt_id(opt_code);

                            if ( id > 0 ){
                                spinOpt.setSelection( get_operator_index(id) );
                                // Resetting to 0 means the listener's increment for this selection
                                // leaves the count at 1, so auto-selection stays open.
                                exe_flag = 0;
                            }
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Phone Number operator selection
        txtNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int start, int before, int count) {

            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // if id_srv is mobile recharge
                if( id_srv == 1 ){
                    // if length is 3
                    if (cs.length() == 3) {
                        // Checked only when the text is exactly three characters long, so the
                        // prefix is tested as the third character is typed and later digits do not
                        // trigger it again.
                        if ((exe_flag > -1) &&(exe_flag < 2)) {
                            int id = get_opt_id(cs.toString());

                            if ( id > 0 ){
                                // The matched operator id is turned into a position in the current
                                // opt_id before selecting.
                                spinOpt.setSelection( get_operator_index(id) );
                                exe_flag = 0;
                            }
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // Submit method
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // status stays 0 when a field is empty. The error is shown on that field and
                // nothing else runs.
                Integer status = 0;
                // check empty number field
                if(txtNum.getText().toString().trim().equals("")){
                    txtNum.setError("Prive valid destination number,");
                }
                // check empty amount field
                else if(txtAmt.getText().toString().trim().equals("")){
                    txtAmt.setError("Prive valid amount,");
                } else{
                    //=============================================================
                    /*/ Validation Checking
                    /=============================================================*/
                    status = check_validation(txtNum.getText().toString(),
                            Integer.valueOf(txtAmt.getText().toString()));

                    // check_validation codes: 1 for no matching record or a parse error, 2 for an
                    // inactive record, 3 for a number length out of range, 4 for an out-of-range
                    // amount on a percentage rate, and 0 for valid, with cost and req_pin set.
                    if ( status == 1){
                        lblMsg.setText("Invalid service rate.");
                    } else if ( status == 2){
                        lblMsg.setText("Service rate is inactive.");
                    } else if ( status == 3 ) {
                        txtNum.setError("Invalid number.");
                    } else if ( status == 4 ) {
                        txtAmt.setError("Invalid Amount.");
                    } else{
                        //=============================================================
                        /*/ Bundle b send to confirmation
                        /=============================================================*/
                        Intent intent = new Intent(Recharge.this, Confirmation.class);
                        // cost and req_pin are the values check_validation just stored. The same
                        // Bundle b, still holding usr_info and rate_info, is extended and
                        // forwarded, so Confirmation gets the inputs and the original lists
                        // together.
                        b.putString("cost", String.valueOf(cost));
                        b.putInt("req_pin", req_pin);
                        b.putInt("id_pro", id_pro);
                        b.putInt("id_srv", id_srv);
                        b.putInt("id_opt", id_opt);
                        b.putInt("id_type", id_type);
                        b.putString("name_srv", name_srv);
                        b.putString("name_opt", name_opt);
                        b.putString("name_type", name_type);
                        b.putInt("img_srv", img_srv);
                        b.putInt("img_opt", img_opt);
                        b.putInt("img_type", img_type);
                        b.putString("number", txtNum.getText().toString());
                        b.putString("amount", txtAmt.getText().toString());
                        b.putString("des", txtDes.getText().toString());
                        // Bill pay selection option
                        if( id_srv == 4){
                            // Bill month input option status
                            if ( b.getStringArrayList("usr_info").get(59).equals("0")){
                                // Typed bill month; the condition matches the visibility switch in
                                // onCreate.
                                b.putString("rut_mon", txtMon.getText().toString());
                            } else {
                                // Spinner month and year joined with one space, such as "May" plus
                                // a y_name label. Either part is null if its spinner never
                                // reported a selection.
                                b.putString("rut_mon", month_name + " " +year_name);
                            }
                        } else{
                            // For other services rut_mon is txtMon's text: the routing number for
                            // general banking, or whatever the hidden field holds otherwise.
                            b.putString("rut_mon", txtMon.getText().toString());
                        }
                        // Forwards the message shown now, which may be an error text from an
                        // earlier failed submit rather than the desc extra.
                        b.putString("desc", lblMsg.getText().toString());
                        // Launcher activity
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(b);
                        startActivity(intent);
                    }// end else
                }// end else
            }// end onClick(View v)
        });
    }

    //=============================================================
    // Month array
    //-------------------------------------------------------------
    public void init_data(){
        // Fixed labels for the month and year spinners. The year list holds four labels in
        // descending order, so position 0 is the latest.
        m_name =  new String[12];
        y_name =  new String[4];

        m_name[0] = "January";
        m_name[1] = "February";
        m_name[2] = "March";
        m_name[3] = "April";
        m_name[4] = "May";
        m_name[5] = "June";
        m_name[6] = "July";
        m_name[7] = "August";
        m_name[8] = "September";
        m_name[9] = "October";
        m_name[10] = "November";
        m_name[11] = "December";

        y_name[0] = "2023";
        y_name[1] = "2022";
        y_name[2] = "2021";
        y_name[3] = "2020";
    }

    //=============================================================
    // Service array
    //-------------------------------------------------------------
    public void init_service() {
        // usr_info entry 29 is a dash-separated list of "id,name" pairs; "1,Alpha-3,Beta" gives
        // ids 1 and 3 with names "Alpha" and "Beta". Icons come from get_service_img by the id
        // text. Any exception is caught and ignored.
        try {
            String[] arr = b.getStringArrayList("usr_info").get(29).split("-");
            srv_id = new Integer[arr.length];
            srv_name = new String[arr.length];
            srv_img = new Integer[arr.length];
            for(int i=0; i < arr.length; i++){
                String[] v = arr[i].split(",");
                srv_id[i] = Integer.valueOf(v[0]);
                srv_name[i] = v[1];
                srv_img[i] = get_service_img(v[0]);
            }
        } catch(Exception ex){ }
    }

    //=============================================================
    // Operator array
    //-------------------------------------------------------------
    public void init_operator() {
        // The operator arrays are built in two passes over one list: the first counts matches to
        // size the arrays, the second fills them, with arr_sz reset and reused as the write index.
        Integer arr_sz = 0;

        // Mobile banking providers
        if (id_srv == 2){
            // For mobile banking, usr_info entry 32 is a dash-separated list of provider ids, and
            // only ids from 2 to 10 are kept. "2-3-5-12" keeps 2, 3 and 5, so the arrays have
            // length 3.
            String[] arr = b.getStringArrayList("usr_info").get(32).split("-");
            // Count providers within range
            for(int i=0; i < arr.length; i++){
                if(Integer.valueOf(arr[i]) > 1) {
                    if(Integer.valueOf(arr[i]) < 11) {
                        arr_sz++;
                    }
                }
            }
            // Arr initialization
            pro_id = new Integer[arr_sz];
            opt_id = new Integer[arr_sz];
            opt_name = new String[arr_sz];
            opt_img = new Integer[arr_sz];

            arr_sz = 0;

            for(int i=0; i < arr.length; i++){
                if(Integer.valueOf(arr[i]) > 1) {
                    if(Integer.valueOf(arr[i]) < 11) {
                        // The provider id text is mapped to an operator id, name and image by
                        // get_operator_id, get_opt_name and get_opt_img; "5" gives operator 8.
                        pro_id[arr_sz] =  Integer.valueOf(arr[i]);
                        opt_id[arr_sz] = get_operator_id(arr[i]);
                        opt_name[arr_sz] = get_opt_name(arr[i]);
                        opt_img[arr_sz] = get_opt_img(arr[i]);
                        arr_sz++;
                    }
                }
            }
        } else{
            // For other services, usr_info entry 58 is a dash-separated list of comma records read
            // as operator id, name, provider id, service id. A record is kept when its fourth
            // field equals id_srv: "7,Name,3,1" with id_srv 1 gives opt_id 7, pro_id 3 and
            // opt_name "Name".
            String[] arr = b.getStringArrayList("usr_info").get(58).split("-");

            // Count 
            for(int i=0; i < arr.length; i++){
                String[] v = arr[i].split(",");
                // Service type
                if( id_srv == Integer.valueOf(v[3])){
                    arr_sz++;
                }
            }

            // Arr initialization
            opt_id = new Integer[arr_sz];
            pro_id = new Integer[arr_sz];
            opt_name = new String[arr_sz];
            opt_img = new Integer[arr_sz];

            // reinitialization
            arr_sz = 0;
            for(int i=0; i < arr.length; i++) {
                String[] v = arr[i].split(",");
                // Service type
                if( id_srv == Integer.valueOf(v[3])) {
                    opt_id[arr_sz] = Integer.valueOf(v[0]);
                    pro_id[arr_sz] = Integer.valueOf(v[2]);
                    opt_name[arr_sz] = v[1];
                    // The image is chosen by operator name through get_operator_img.
                    opt_img[arr_sz] = get_operator_img(v[1]);
                    arr_sz++;
                }
            }
        }
    }

    //=============================================================
    // Type array
    //-------------------------------------------------------------
    public void init_type() {
        // Mobile recharge
        if (id_srv == 1) {
            // Each type list is fixed per service. For an id outside 1 to 4 no block runs and the
            // arrays keep their previous contents.
            type_id = new Integer[3];
            type_name = new String[3];
            type_img = new Integer[3];
            type_id[0] = 1;
            type_id[1] = 2;
            type_id[2] = 3;
            type_name[0] = "Prepaid";
            type_name[1] = "Postpaid";
            type_name[2] = "Skitto";
            type_img[0] = R.drawable.prepaid;
            type_img[1] = R.drawable.postpaid;
            type_img[2] = R.drawable.skitto;
        }
        // Mobile banking
        else if (id_srv == 2) {
            type_id = new Integer[2];
            type_name = new String[2];
            type_img = new Integer[2];
            type_id[0] = 4;
            type_id[1] = 5;
            type_name[0] = "Cash In";
            type_name[1] = "Cash Out";
            type_img[0] = R.drawable.cash_in;
            type_img[1] = R.drawable.cash_out;
        }
        // General Banking
        else if (id_srv == 3) {
            type_id = new Integer[1];
            type_name = new String[1];
            type_img = new Integer[1];
            type_id[0] = 6;
            type_name[0] = "Bank Transfer";
            type_img[0] = R.drawable.bank_transfer;
        }
        // Bill Pay
        if (id_srv == 4) {
            // Bill pay reuses type ids 1 and 2. check_validation also matches service_id, so these
            // ids select bill pay records rather than mobile recharge ones.
            type_id = new Integer[2];
            type_name = new String[2];
            type_img = new Integer[2];
            type_id[0] = 1;
            type_id[1] = 2;
            type_name[0] = "Prepaid";
            type_name[1] = "Postpaid";
            type_img[0] = R.drawable.prepaid;
            type_img[1] = R.drawable.postpaid;
        }
    }

    //=============================================================
    /*/ Private conversion methods
    /=============================================================*/
    // Opt Img
    private Integer get_operator_img(String s) {
        // Removes spaces and lower-cases the name, then tests each drawable key in the listed
        // order for containing that text. The first key that contains it supplies the image, and
        // opt_blank is used when none does.
        String opt =s.replace(" ", "");
        opt = opt.toLowerCase();
        if ("opt_grameen".contains(opt)) {
            return R.drawable.opt_grameen;
        } else if ("opt_banglalink".contains(opt)) {
            return R.drawable.opt_banglalink;
        } else if ("opt_robi".contains(opt)) {
            return R.drawable.opt_robi;
        } else if ("opt_airtel".contains(opt)) {
            return R.drawable.opt_airtel;
        } else if ("opt_teletalk".contains(opt)) {
            return R.drawable.opt_teletalk;
        } else if ("opt_bkash".contains(opt)) {
            return R.drawable.opt_bkash;
        } else if ("opt_rocket".contains(opt)) {
            return R.drawable.opt_rocket;
        } else if ("opt_nagad".contains(opt)) {
            return R.drawable.opt_nagad;
        } else if ("opt_ucash".contains(opt)) {
            return R.drawable.opt_ucash;
        } else if ("opt_surecash".contains(opt)) {
            return R.drawable.opt_surecash;
        } else if ("opt_mycash".contains(opt)) {
            return R.drawable.opt_mycash;
        } else if ("opt_telecash".contains(opt)) {
            return R.drawable.opt_telecash;
        } else if ("opt_mcash".contains(opt)) {
            return R.drawable.opt_mcash;
        } else if ("opt_desco".contains(opt)) {
            return R.drawable.opt_desco;
        } else if ("opt_pollibidyut".contains(opt)) {
            return R.drawable.opt_pollibidyut;
        } else if ("opt_nesco".contains(opt)) {
            return R.drawable.opt_nesco;
        } else {
            return R.drawable.opt_blank;
        }
    }

    /**
     * Maps service id text "1" to "5" to a small icon; any other text gets the mobile recharge
     * icon. Being static, it needs no activity state.
     */
    static Integer get_service_img(String s) {
        int img_id;
        switch (s) {
            case "1":
                img_id = R.drawable.mobile_recharge_sm;
                break;
            case "2":
                img_id = R.drawable.mobile_banking_sm;
                break;
            case "3":
                img_id = R.drawable.general_banking_sm;
                break;
            case "4":
                img_id = R.drawable.bill_pay_sm;
                break;
            case "5":
                img_id = R.drawable.prepaid_card_sm;
                break;
            default:
                img_id = R.drawable.mobile_recharge_sm;
                break;
        }
        return img_id;
    }

    // Cash In
    private Integer get_cashin_id() {
        final int id;
        switch (id_pro) {
            case 3:
                id = 6;
                break;
            case 4:
                id = 7;
                break;
            case 5:
                id = 8;
                break;
            case 6:
                id = 9;
                break;
            case 7:
                id = 10;
                break;
            case 8:
                id = 11;
                break;
            case 9:
                id = 12;
                break;
            default:
                id = 13;
                break;
        }
        return id;
    }

    // Operator ID
    private Integer get_operator_id(String s) {
        // Maps provider id text "3" to "9" to operator ids 6 to 12, the provider plus 3, so "4"
        // gives 7. Any other text, including the "2" and "10" kept by init_operator, gives 13.
        final int id;
        switch (s) {
            case "3":
                id = 6;
                break;
            case "4":
                id = 7;
                break;
            case "5":
                id = 8;
                break;
            case "6":
                id = 9;
                break;
            case "7":
                id = 10;
                break;
            case "8":
                id = 11;
                break;
            case "9":
                id = 12;
                break;
            default:
                id = 13;
                break;
        }
        return id;
    }

    // Cash Out
    private Integer get_cashout_id() {
        final int id;
        switch (id_pro) {
            case 3:
                id = 5;
                break;
            case 4:
                id = 23;
                break;
            case 5:
                id = 24;
                break;
            case 6:
                id = 25;
                break;
            case 7:
                id = 26;
                break;
            case 8:
                id = 27;
                break;
            case 9:
                id = 28;
                break;
            default:
                id = 29;
                break;
        }
        return id;
    }

    // Opt Img
    private Integer get_opt_img(String s) {
        // Uses the same keys as get_operator_id; text outside "3" to "9" gets the opt_mcash image,
        // so providers 2 and 10 share it.
        final int img_id;
        switch (s) {
            case "3":
                img_id = R.drawable.opt_bkash;
                break;
            case "4":
                img_id = R.drawable.opt_rocket;
                break;
            case "5":
                img_id = R.drawable.opt_nagad;
                break;
            case "6":
                img_id = R.drawable.opt_ucash;
                break;
            case "7":
                img_id = R.drawable.opt_surecash;
                break;
            case "8":
                img_id = R.drawable.opt_mycash;
                break;
            case "9":
                img_id = R.drawable.opt_telecash;
                break;
            default:
                img_id = R.drawable.opt_mcash;
                break;
        }
        return img_id;
    }

    // Opt Name
    private String get_opt_name(String s) {
        // Same keys again; text outside "3" to "9" gets the last name in the switch as its
        // fallback.
        final String opt;
        switch (s) {
            case "3":
                opt = "bKash";
                break;
            case "4":
                opt = "Rocket";
                break;
            case "5":
                opt = "Nagad";
                break;
            case "6":
                opt = "U Cash";
                break;
            case "7":
                opt = "Sure Cash";
                break;
            case "8":
                opt = "My Cash";
                break;
            case "9":
                opt = "Tele Cash";
                break;
            default:
                opt = "M Cash";
                break;
        }
        return opt;
    }

    //=============================================================
    /*/ Service Index
    /=============================================================*/
    private int get_service_index(int id) {
        // Linear search for the first position holding id. It returns 0 when the id is absent,
        // which selects the first spinner entry.
        int i = 0;
        while (i < srv_id.length) {
            if (id == srv_id[i]) {
                return i;
            }
            i++;
        }
        return 0;
    }

    //=============================================================
    /*/ Operator Index
    /=============================================================*/
    private int get_operator_index(int id) {
        // Searches the current opt_id, so it must run after init_operator has rebuilt that array
        // for the current service.
        int i = 0;
        while (i < opt_id.length) {
            if (id == opt_id[i]) {
                return i;
            }
            i++;
        }
        return 0;
    }

    //=============================================================
    /*/ Type Index
    /=============================================================*/
    private int get_type_index(int id) {
        // Searches the current type_id; in the mobile banking list [4, 5], id 5 gives position 1
        // and id 1 gives the fallback 0.
        int i = 0;
        while (i < type_id.length) {
            if (id == type_id[i]) {
                return i;
            }
            i++;
        }
        return 0;
    }

    //=============================================================
    /*/ Get operator ID on invoke of number
    /=============================================================*/
    public int get_opt_id(String number){
        // rate_info is read 16 strings per record in a fixed field order, with i advanced by 16 on
        // each pass, so the list length must be a multiple of 16 for every get to stay in range.
        for(int i=0; i < b.getStringArrayList("rate_info").size();){
            String id             = b.getStringArrayList("rate_info").get(i++);
            String status         = b.getStringArrayList("rate_info").get(i++);
            String service_id     = b.getStringArrayList("rate_info").get(i++);
            String provider_id    = b.getStringArrayList("rate_info").get(i++);
            String service_type   = b.getStringArrayList("rate_info").get(i++);
            String operator_id    = b.getStringArrayList("rate_info").get(i++);
            String oper_com       = b.getStringArrayList("rate_info").get(i++);
            String distr_com      = b.getStringArrayList("rate_info").get(i++);
            String agent_com      = b.getStringArrayList("rate_info").get(i++);
            String min_amt        = b.getStringArrayList("rate_info").get(i++);
            String max_amt        = b.getStringArrayList("rate_info").get(i++);
            String min_len        = b.getStringArrayList("rate_info").get(i++);
            String max_len        = b.getStringArrayList("rate_info").get(i++);
            String check_pre      = b.getStringArrayList("rate_info").get(i++);
            String prefix         = b.getStringArrayList("rate_info").get(i++);
            String rate_type      = b.getStringArrayList("rate_info").get(i++);
            // check service
            String[] pre = prefix.split(",");
            // The number must equal one comma-separated prefix after trimming, so a prefix field
            // "011, 015" matches "015". The first matching record in list order supplies its
            // operator_id, and 0 means no match.
            for(int j=0; j < pre.length; j++) {
                if (number.equals(pre[j].trim())) {
                    return Integer.valueOf(operator_id);
                }
            }
        } 
        return 0;
    }

    //=============================================================
    /*/ Check Validation method
    /=============================================================*/
    public int check_validation(String number, int amount){
        // Charges start at 0, so a zero commission on a percentage rate adds nothing.
        double agent_charge = 0.00, distr_charge = 0.00;
        // Exception Handling
        try {
            // bundle details calling 
            for (int i = 0; i < b.getStringArrayList("rate_info").size(); ) {
                // Variable splitting
                String id = b.getStringArrayList("rate_info").get(i++);
                // Records use the same 16-field layout as in get_opt_id and are checked in list
                // order.
                String status = b.getStringArrayList("rate_info").get(i++);
                String service_id = b.getStringArrayList("rate_info").get(i++);
                String provider_id = b.getStringArrayList("rate_info").get(i++);
                String service_type = b.getStringArrayList("rate_info").get(i++);
                String operator_id = b.getStringArrayList("rate_info").get(i++);
                String oper_com = b.getStringArrayList("rate_info").get(i++);
                String distr_com = b.getStringArrayList("rate_info").get(i++);
                String agent_com = b.getStringArrayList("rate_info").get(i++);
                String min_amt = b.getStringArrayList("rate_info").get(i++);
                String max_amt = b.getStringArrayList("rate_info").get(i++);
                String min_len = b.getStringArrayList("rate_info").get(i++);
                String max_len = b.getStringArrayList("rate_info").get(i++);
                String check_pre = b.getStringArrayList("rate_info").get(i++);
                String prefix = b.getStringArrayList("rate_info").get(i++);
                String rate_type = b.getStringArrayList("rate_info").get(i++);

                // Operator validation
                if (id_srv == Integer.valueOf(service_id)) {
                    // A record applies when service_id and provider_id match the selection, and
                    // either service_type equals id_type, the record's service_type is 0, or the
                    // provider is 12. Its operator_id must also equal id_opt.
                    if (id_pro == Integer.valueOf(provider_id)) {
                        if (id_type == Integer.valueOf(service_type)
                                || ( Integer.valueOf(service_type) == 0 )
                                || (id_pro == 12 )) {
                            if (id_opt == Integer.valueOf(operator_id)) {
                                // A non-zero status returns 2 before length or amount are checked.
                                if ((Integer.valueOf(status)) != 0) {
                                    return 2;
                                } else if (((Integer.valueOf(min_len)) <= number.length())
                                        && ((Integer.valueOf(max_len)) >= number.length())) {
                                    // Amount bounds are inclusive: with min 10 and max 1000, both
                                    // 10 and 1000 pass.
                                    if(((Double.valueOf(min_amt))  <= amount)
                                            && ((Double.valueOf(max_amt)) >= amount)) {
                                        // Rate type 1 is percentage based, otherwise fixed
                                        if (rate_type.equals("1")) {
                                            // Percentage rate: each charge is amount times
                                            // oper_com times its own commission, over 100. Amount
                                            // 100, oper_com 2, distr_com 10 and agent_com 20 give
                                            // a distributor charge of 20 and an agent charge of
                                            // 40.
                                            if ((Double.valueOf(distr_com)) != 0) {
                                                distr_charge = ((amount) * (Double.valueOf(oper_com)) * (Double.valueOf(distr_com)) / 100);
                                            }

                                            if ((Double.valueOf(agent_com)) != 0) {
                                                agent_charge = (amount) * (Double.valueOf(oper_com)) * (Double.valueOf(agent_com)) / 100;
                                            }
                                        } else {
                                            // Fixed rate: the commissions are used as flat
                                            // charges, for example distr_com 5 and agent_com 3.
                                            distr_charge = (Double.valueOf(distr_com));
                                            agent_charge = (Double.valueOf(agent_com));
                                        }
                                        // Continuing the examples, the percentage rate gives 100 +
                                        // 40 - 20 = 120 and the fixed rate gives 100 + 3 - 5 = 98.
                                        cost = amount + agent_charge - distr_charge;
                                        // check_pre becomes req_pin for Confirmation; it must
                                        // parse as an integer, or the catch returns 1.
                                        req_pin = Integer.valueOf(check_pre);
                                        return 0;
                                    } else if (rate_type.equals("1")) {
                                        // An out-of-range amount returns 4 only for percentage
                                        // rates. A fixed-rate record with the amount out of range
                                        // is passed over and the search continues, ending in 1 if
                                        // no later record decides.
                                        return 4;
                                    }
                                } else {
                                    // Length bounds are inclusive and are measured on the raw
                                    // number text, spaces included.
                                    return 3;
                                }
                            }
                        }
                    }
                }
            }// end for
        } // end try
        catch(Exception ex){
            // Any parse or index error while reading records returns 1, the same code as no match.
            return 1;
        }
        return 1;
    }

    //=============================================================
    /*/ Finish Activity method
    /=============================================================*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow opens BaseActivity with tab_id 0 and the current bundle, then finishes this
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(Recharge.this, BaseActivity.class);
                b.putInt("tab_id", 0);
                intent.putExtras(b);
                startActivity(intent);
                finish();// Go Home
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //=============================================================
    // Recharge service spinner
    //-------------------------------------------------------------
    public class MyAdapterServ extends ArrayAdapter{
        /**
         * The base ArrayAdapter takes srv_name for its item count, while getCustomView draws text
         * and icon from the outer srv_name and srv_img by position.
         */
        public MyAdapterServ(Context context, int txtViewResourceId, String[] objects){
            super(context, txtViewResourceId, objects);
        }
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt){
            return getCustomView(pos, cnvtView, prnt);
        }
        /**
         * Inflates a new custom row on every call, ignoring cnvtView, and gives the closed spinner
         * and its dropdown the same look.
         */
        public View getCustomView(int pos, View cnvtView, ViewGroup prnt){
            LayoutInflater inflater=getLayoutInflater();
            View mySpinner=inflater.inflate(R.layout.custom, prnt, false);
            TextView main_text=mySpinner.findViewById(R.id.tvLanguage);
            main_text.setText(srv_name[pos]);
            main_text.setTextSize(20);
            main_text.setTextColor(Color.rgb(75,180,225));
            ImageView left_icon=mySpinner.findViewById(R.id.imgLanguage);
            left_icon.setImageResource(srv_img[pos]);
            return mySpinner;
        }
    }

    //=============================================================
    // Operator spinner
    //-------------------------------------------------------------
    public class MyAdapterOpt extends ArrayAdapter{
        /**
         * Drawing reads the outer opt_name and opt_img at display time, so they must be the arrays
         * this adapter was built with. The service listener replaces arrays and adapter together,
         * in that order.
         */
        public MyAdapterOpt(Context context, int txtViewResourceId, String[] objects){
            super(context, txtViewResourceId, objects);
        }
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt){
            return getCustomView(pos, cnvtView, prnt);
        }
        public View getCustomView(int pos, View cnvtView, ViewGroup prnt){
            LayoutInflater inflater=getLayoutInflater();
            View mySpinner=inflater.inflate(R.layout.custom, prnt, false);
            TextView main_text=mySpinner.findViewById(R.id.tvLanguage);
            main_text.setText(opt_name[pos]);
            main_text.setTextSize(20);
            main_text.setTextColor(Color.rgb(75,180,225));
            ImageView left_icon=mySpinner.findViewById(R.id.imgLanguage);
            left_icon.setImageResource(opt_img[pos]);
            return mySpinner;
        }
    }

    //=============================================================
    // Type spinner
    //-------------------------------------------------------------
    public class MyAdapterType extends ArrayAdapter{
        /**
         * Draws from the outer type_name and type_img, which init_type replaces just before the
         * operator listener builds a new adapter of this kind.
         */
        public MyAdapterType(Context context, int txtViewResourceId, String[] objects){
            super(context, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt){
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int pos, View cnvtView, ViewGroup prnt){
            LayoutInflater inflater=getLayoutInflater();
            View mySpinner=inflater.inflate(R.layout.custom, prnt, false);
            TextView main_text=mySpinner.findViewById(R.id.tvLanguage);
            main_text.setText(type_name[pos]);
            main_text.setTextSize(20);
            main_text.setTextColor(Color.rgb(75,180,225));
            ImageView left_icon=mySpinner.findViewById(R.id.imgLanguage);
            left_icon.setImageResource(type_img[pos]);
            return mySpinner;
        }
    }
}

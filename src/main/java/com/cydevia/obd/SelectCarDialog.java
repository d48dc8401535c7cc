/*
 * Shows a dialog in which the user picks a car through nine cascading spinners, each filled from
 * ObdSelectCarInfo with a query built from every earlier choice. The order is maker, model, year,
 * fuel, displacement, fuel economy, capacity, length and class. Picking an item stores its text in
 * a public field and disables Confirm. It then empties every later spinner through clearFrom and
 * fills the next one. Confirm is enabled only once a class is picked. After the dialog closes,
 * isConfirm tells which button closed it, and getUserInputInfo turns the stored strings into a
 * UserInputInfor.
 */
package com.cydevia.obd;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.cydevia.hudcontrol.R;

import java.util.ArrayList;

public class SelectCarDialog extends Dialog {
    private Context mContext;

    private static final String TAG = "hhd SelectCarDialog";
    private ObdSelectCarInfo mObdSelectCarInfo;

    private Spinner mSpinnerMaker;
    private Spinner mSpinnerYear;
    private Spinner mSpinnerFuelType;
    private Spinner mSpinnerDisplacement;
    private Spinner mSpinnerModel;
    private Spinner mSpinnerModelClass;
    private Spinner mSpinnerModelFe;
    private Spinner mSpinnerModelCapacity;
    private Spinner mSpinnerModelLength;
    private Button mBtnConfirm;
    private Button mBtnCancel;

    /**
     * Hold the display text of each choice. Each is set by its spinner's listener, passed into the
     * queries of the later stages, and parsed by getUserInputInfo. Clearing later spinners does
     * not reset these strings.
     */
    public String mCarMaker;
    public String mCarYear;
    public String mCarFuel;
    public String mCarDisplacement;
    public String mCarModel;
    public String mCarModelCapacity;
    public String mCarModelClass;
    public String mCarModelFe;
    public String mCarModelLength;

    /**
     * Set to true only by the Confirm button and to false by Cancel. A dialog closed any other way
     * keeps the last value, false at first.
     */
    public boolean bConfirm = false;

    public SelectCarDialog(Context context, String dataFilePath) {
        super(context);
        mContext = context;
        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.dialog_select_car);
        setTitle(mContext.getString(R.string.select_vehicle_information));

        // dataFilePath is handed straight to ObdSelectCarInfo, which answers every spinner query
        // for this dialog.
        mObdSelectCarInfo = new ObdSelectCarInfo(mContext, dataFilePath);

        mSpinnerMaker = (Spinner) findViewById(R.id.spinnerMaker);
        mSpinnerYear = (Spinner) findViewById(R.id.spinnerYear);
        mSpinnerFuelType = (Spinner) findViewById(R.id.spinnerFuelType);
        mSpinnerDisplacement = (Spinner) findViewById(R.id.spinnerDisplacement);
        mSpinnerModel = (Spinner) findViewById(R.id.spinnerModel);
        mSpinnerModelClass = (Spinner) findViewById(R.id.spinnerModelClass);
        mSpinnerModelFe = (Spinner) findViewById(R.id.spinnerModelFe);
        mSpinnerModelCapacity = (Spinner) findViewById(R.id.spinnerModelCapacity);
        mSpinnerModelLength = (Spinner) findViewById(R.id.spinnerModelLength);

        mBtnConfirm = (Button) findViewById(R.id.diagBtnConfirm);
        // Stays disabled until the last stage, class, is picked; every earlier stage disables it
        // again when its choice changes.
        mBtnConfirm.setEnabled(false);
        mBtnCancel = (Button) findViewById(R.id.diagBtnCancel);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bConfirm = true;
                dismiss();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bConfirm = false;
                dismiss();
            }
        });

        // Only the maker spinner is filled here; each later spinner is filled when the one before
        // it gets a choice.
        getCarMakers();
    }


    public boolean isConfirm() {
        return bConfirm;
    }

    private void getCarMakers() {
        // A null or empty result leaves the maker spinner with no adapter, so the dialog offers
        // nothing to pick and Confirm can never be enabled.
        final ArrayList<String> values = mObdSelectCarInfo.getCarMakers(0);
        if (values == null || values.isEmpty()) {
            Log.e(TAG, "Cann't find Makers");
            return;
        }

        // The prompt at index 0 shifts every real entry up by one. The listener therefore treats
        // position 0 as "no choice", and position p maps to values.get(p).
        values.add(0, mContext.getString(R.string.select_manufacture));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerMaker.setAdapter(spinnerArrayAdapter);
        mSpinnerMaker.setEnabled(true);
        mSpinnerMaker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarMaker = values.get(position);
                    Log.v(TAG, "Selected Maker:" + mCarMaker);

                    getCarModel();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Empties spinner and every later one, so that after a new earlier choice none of them still
     * offers a value of the car chosen before.
     */
    private void clearFrom(Spinner spinner) {
        Spinner[] stages = {mSpinnerModel, mSpinnerYear, mSpinnerFuelType, mSpinnerDisplacement,
                mSpinnerModelFe, mSpinnerModelCapacity, mSpinnerModelLength, mSpinnerModelClass};
        // later turns true at the matching spinner and stays true, so that spinner and all after
        // it get an empty adapter. For example, clearFrom(mSpinnerFuelType) empties fuel,
        // displacement, economy, capacity, length and class, and keeps model and year. A spinner
        // not in the array, such as the maker spinner, clears nothing.
        boolean later = false;
        for (Spinner stage : stages) {
            later |= stage == spinner;
            if (later) {
                stage.setAdapter(new ArrayAdapter<String>(mContext, R.layout.spinner_item));
            }
        }
    }

    private void getCarModel() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerModel);
        // Only null stops this stage. An empty list still gets the prompt and leaves a spinner
        // whose sole item cannot be picked.
        final ArrayList<String> values = mObdSelectCarInfo.getCarModelName(mCarMaker);
        if (values == null) {
            Log.e(TAG, "Cann't find CarModel");
            return;
        }

        values.add(0, mContext.getString(R.string.select_car_name));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerModel.setAdapter(spinnerArrayAdapter);
        mSpinnerModel.setEnabled(true);
        mSpinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarModel = values.get(position);
                    Log.v(TAG, "Selected Car Information:" + mCarModel);

                    getCarYear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Size 2 means the prompt plus exactly one option. Selecting index 1 fires the listener as
        // a user pick would, so the cascade moves on to the year stage without user input. The
        // other stages that have this check do the same.
        if (values.size() == 2) {
            mSpinnerModel.setSelection(1, true);
        }
    }

    private void getCarYear() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerYear);
        // The query uses maker and model, the two choices made so far; each later stage adds the
        // choice of the stage before it.
        final ArrayList<String> values = mObdSelectCarInfo.getCarYears(mCarMaker, mCarModel);
        if (values == null) {
            Log.e(TAG, "Cann't find Years");
            return;
        }

        values.add(0, mContext.getString(R.string.select_made_year));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerYear.setAdapter(spinnerArrayAdapter);
        mSpinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarYear = values.get(position);
                    Log.v(TAG, "Selected Year:" + mCarYear);

                    getCarFuelType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getCarFuelType() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerFuelType);
        // The fuel strings returned here are later matched by getUserInputInfo against the
        // localized gasoline, diesel, LPG and electricity names.
        final ArrayList<String> values = mObdSelectCarInfo.getCarFuelType(mCarMaker, mCarModel, mCarYear);
        if (values == null) {
            Log.e(TAG, "Cann't find FuelType");
            return;
        }

        values.add(0, mContext.getString(R.string.select_kind_fuel));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerFuelType.setAdapter(spinnerArrayAdapter);
        mSpinnerFuelType.setEnabled(true);
        mSpinnerFuelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarFuel = values.get(position);
                    Log.v(TAG, "Selected Fuel:" + mCarFuel);

                    getCarDisplacment();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerFuelType.setSelection(1, true);
        }
    }

    private void getCarDisplacment() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerDisplacement);
        // Passes maker, model, year and fuel, the four earlier choices, in chain order.
        final ArrayList<String> values = mObdSelectCarInfo.getCarDisplacement(mCarMaker,
                mCarModel, mCarYear, mCarFuel);
        if (values == null) {
            Log.e(TAG, "Cann't find Displacement");
            return;
        }

        values.add(0, mContext.getString(R.string.select_displacement));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerDisplacement.setAdapter(spinnerArrayAdapter);
        mSpinnerDisplacement.setEnabled(true);
        mSpinnerDisplacement.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarDisplacement = values.get(position);
                    Log.v(TAG, "Selected Displacment:" + mCarDisplacement);

                    getCarModelFe();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerDisplacement.setSelection(1, true);
        }
    }

    private void getCarModelFe() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerModelFe);
        // Adds the displacement choice to the query; the economy text is kept as a string and
        // never parsed into a number.
        final ArrayList<String> values = mObdSelectCarInfo.getCarFuelEconomy(mCarMaker,
                mCarModel, mCarYear, mCarFuel, mCarDisplacement);
        if (values == null) {
            Log.e(TAG, "Cann't find Car FuelEconomy");
            return;
        }

        values.add(0, mContext.getString(R.string.select_fuel_consume_rate));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerModelFe.setAdapter(spinnerArrayAdapter);
        mSpinnerModelFe.setEnabled(true);
        mSpinnerModelFe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarModelFe = values.get(position);
                    Log.v(TAG, "Selected Car Information:" + mCarModelFe);

                    getCarModelCapacity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerModelFe.setSelection(1, true);
        }
    }

    private void getCarModelCapacity() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerModelCapacity);
        // The capacity strings must parse as integers for getUserInputInfo to succeed.
        final ArrayList<String> values = mObdSelectCarInfo.getCarCapacity(mCarMaker, mCarModel,
                mCarYear, mCarFuel, mCarDisplacement, mCarModelFe);
        if (values == null) {
            Log.e(TAG, "Cann't find Car Capacity");
            return;
        }

        values.add(0, mContext.getString(R.string.select_passenger_seat));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerModelCapacity.setAdapter(spinnerArrayAdapter);
        mSpinnerModelCapacity.setEnabled(true);
        mSpinnerModelCapacity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarModelCapacity = values.get(position);
                    Log.v(TAG, "Selected Car Information:" + mCarModelCapacity);

                    getCarModelLength();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerModelCapacity.setSelection(1, true);
        }
    }

    private void getCarModelLength() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerModelLength);
        // Adds the capacity choice; the length text is stored as it is and never parsed.
        final ArrayList<String> values = mObdSelectCarInfo.getCarLength(mCarMaker, mCarModel,
                mCarYear, mCarFuel, mCarDisplacement, mCarModelFe, mCarModelCapacity);
        if (values == null) {
            Log.e(TAG, "Cann't find Car Length");
            return;
        }

        values.add(0, mContext.getString(R.string.select_whole_length));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerModelLength.setAdapter(spinnerArrayAdapter);
        mSpinnerModelLength.setEnabled(true);
        mSpinnerModelLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarModelLength = values.get(position);
                    Log.v(TAG, "Selected Car Information:" + mCarModelLength);

                    getCarModelClass();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerModelLength.setSelection(1, true);
        }
    }

    private void getCarModelClass() {
        mBtnConfirm.setEnabled(false);
        clearFrom(mSpinnerModelClass);
        // The final query passes all eight earlier choices; picking from this list is the only
        // path that enables Confirm.
        final ArrayList<String> values = mObdSelectCarInfo.getCarModelClass(mCarMaker, mCarModel,
                mCarYear, mCarFuel, mCarDisplacement, mCarModelFe, mCarModelCapacity, mCarModelLength);
        if (values == null) {
            Log.e(TAG, "Cann't find Car Model Class");
            return;
        }

        values.add(0, mContext.getString(R.string.select_car_level));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_normal);
        mSpinnerModelClass.setAdapter(spinnerArrayAdapter);
        mSpinnerModelClass.setEnabled(true);
        mSpinnerModelClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position <= values.size()) {
                    mCarModelClass = values.get(position);
                    Log.v(TAG, "Selected Car Information:" + mCarModelClass);

                    // Enabling Confirm is the end of the cascade; no further stage is filled.
                    mBtnConfirm.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (values.size() == 2) {
            mSpinnerModelClass.setSelection(1, true);
        }
    }


    /**
     * Returns null if any of the nine strings is null or empty, if year, displacement or capacity
     * is not an integer, or if the fuel text matches none of the four fuel names.
     */
    public UserInputInfor getUserInputInfo() {
        if (mCarMaker == null || mCarMaker.isEmpty()) {
            return null;
        }
        if (mCarYear == null || mCarYear.isEmpty()) {
            return null;
        }
        if (mCarFuel == null || mCarFuel.isEmpty()) {
            return null;
        }
        if (mCarDisplacement == null || mCarDisplacement.isEmpty()) {
            return null;
        }
        if (mCarModel == null || mCarModel.isEmpty()) {
            return null;
        }
        if (mCarModelClass == null || mCarModelClass.isEmpty()) {
            return null;
        }
        if (mCarModelFe == null || mCarModelFe.isEmpty()) {
            return null;
        }
        if (mCarModelCapacity == null || mCarModelCapacity.isEmpty()) {
            return null;
        }
        if (mCarModelLength == null || mCarModelLength.isEmpty()) {
            return null;
        }

        int nYear = 0;
        int nDispl = 0;
        int nCapa = 0;
        int fuelType = 0;
        String modelClass = null;
        String modelLength = null;
        String modelFe = null;

        try {
            // Integer.valueOf accepts only whole numbers: "1998" gives 1998, while "1.6" throws
            // and the method returns null.
            nYear = Integer.valueOf(mCarYear);
            nDispl = Integer.valueOf(mCarDisplacement);
            nCapa = Integer.valueOf(mCarModelCapacity);

            modelClass = mCarModelClass;
            modelLength = mCarModelLength;
            modelFe = mCarModelFe;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        // The tests run in order and the first match wins. A fuel label containing both the
        // gasoline and the electricity strings becomes FUELKIND_GASOLINE. The match uses contains
        // on the localized resource strings, so the labels in the data must use the same language
        // as the app's resources.
        if (mCarFuel.contains(mContext.getString(R.string.gasoline))) {
            fuelType = UserInputInfor.FUELKIND_GASOLINE;
        } else if (mCarFuel.contains(mContext.getString(R.string.diesel))) {
            fuelType = UserInputInfor.FUELKIND_DIESEL;
        } else if (mCarFuel.contains(mContext.getString(R.string.lpg))) {
            fuelType = UserInputInfor.FUELKIND_LPG;
        } else if (mCarFuel.contains(mContext.getString(R.string.electricity))) {
            fuelType = UserInputInfor.FUELKIND_ELECTRIC;
        } else {
            Log.e(TAG, "Invalid Fuel Type:" + mCarFuel);
            return null;
        }

        // The UserInputInfor parameter order differs from the stage order, since year and fuel
        // come before model here; a changed parameter list must keep these positions in step.
        return new UserInputInfor(mCarMaker, nYear, fuelType, nDispl, mCarModel, modelClass,
                modelFe, nCapa, modelLength);
    }
}

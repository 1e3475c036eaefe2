/*
 * Each method posts its map as a form body to a path relative to the Retrofit base URL, and Gson
 * turns the JSON reply into the declared response type.
 */
package network;

import java.util.Map;

import data.ActionResponse;
import data.TimeResponse;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The Hunter backend's calls; each takes its parameters as a form.
 */
public interface ApiService {
    @FormUrlEncoded
    @POST("actualizarInfoUsuario")
    Call<ActionResponse> requestUpdateUserInfo(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("confirmarRecepcionPING")
    Call<ActionResponse> requestConfirmPing(@FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("requestUpdateStateAlert")
    Call<ActionResponse> requestUpdateAlertState(@FieldMap Map<String, String> parameters);

    /**
     * The tests see this request go out before TimeWeb is set, both for pings and for alerts.
     */
    @FormUrlEncoded
    @POST("getTime")
    Call<TimeResponse> requestTime(@FieldMap Map<String, String> parameters);
}

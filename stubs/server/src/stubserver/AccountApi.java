// Stand-in for the app's REST server: firm, users (sign-in, registration, OTPs, device change, admin), locations, subscriptions, account, payments, blacklist, portal feedback.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static stubserver.StubServer.*;

final class AccountApi {
    private static final Random RANDOM = new Random();
    private static final int OTP_MINUTES = 10;

    private AccountApi() { }

    static void register(StubServer s) {
        // region ... firm ...........................................................................
        s.route("GET", "api/Firm/GetFirm", Auth.NONE, r -> r.json(firmPublic(s)));
        s.route("GET", "api/Firm/IsValidAdminControlPin", Auth.ADMIN, r -> {
            if (!str(s.firm, "AdminControlPin").equals(r.q("AdminControlPin"))) throw fail(400, "Invalid admin pin.");
            r.text("OK");
        });
        // endregion

        // region ... sign-in, registration, device change (no token) ................................
        s.route("POST", "api/AppUsers/Login", Auth.NONE, r -> {
            JsonObject b = r.json();
            JsonObject u = s.find("AppUsers", "MobileNo", strOr(b, "MobileNo").trim());
            String deviceId = str(u, "DeviceId");
            if (u == null || deviceId == null || !deviceId.equals(str(b, "Password"))) {
                throw fail(400, "The mobile no and this device does not matched.");
            }
            String token = newId().replace("-", "");
            s.tokens.put(token, num(u, "AppUserId"));
            r.json(signedAppUser(s, u, token));
        });
        s.route("GET", "api/AppUsers/GetIsMobileNoAvailable", Auth.NONE, r ->
                r.json(s.find("AppUsers", "MobileNo", r.qRequired("MobileNo")) == null));
        s.route("GET", "api/AppUsers/GetOTP", Auth.NONE, r -> r.json(sendOtp(s, mobile(r.q("MobileNo")))));
        s.route("POST", "api/AppUsers/RegisterAppUser", Auth.NONE, r -> {
            JsonObject b = r.json();
            String mobile = mobile(str(b, "MobileNo"));
            useOtp(s, mobile, str(b, "OTPNo"));
            if (s.find("AppUsers", "MobileNo", mobile) != null) throw fail(422, "The mobile no is already registered.");
            int tehsilId = num(b, "TehsilId");
            if (s.find("Tehsils", "TehsilId", tehsilId) == null) throw fail(400, "Unknown tehsil");
            JsonObject u = new JsonObject();
            u.addProperty("AppUserId", s.nextId("AppUsers", "AppUserId"));
            u.addProperty("FirstName", strOr(b, "FirstName"));
            u.addProperty("MiddleName", strOr(b, "MiddleName"));
            u.addProperty("LastName", strOr(b, "LastName"));
            u.addProperty("MobileNo", mobile);
            u.addProperty("DeviceId", str(b, "Password"));
            u.addProperty("TehsilId", tehsilId);
            u.addProperty("Village", strOr(b, "Village"));
            u.addProperty("Pincode", strOr(b, "Pincode"));
            u.addProperty("Address", strOr(b, "Address"));
            u.addProperty("IsActive", false);
            u.addProperty("IsAdmin", false);
            u.addProperty("StrictGPS", false);
            u.addProperty("SearchSelectedFinances", false);
            u.addProperty("CanProfileChange", true);
            u.addProperty("ProfileImage", "");
            u.addProperty("CreatedOn", now());
            s.t("AppUsers").add(u);
            r.json(new JsonObject());
        });
        s.route("GET", "api/AppUsers/GetRegisteredUserWithOTP", Auth.NONE, r -> {
            JsonObject u = s.find("AppUsers", "MobileNo", r.qRequired("MobileNo"));
            if (u == null) throw fail(400, "The mobile no is not registered.");
            if (r.qRequired("MDeviceId").equals(str(u, "DeviceId"))) throw fail(422, "This device is already registered with this mobile no.");
            JsonObject otp = sendOtp(s, str(u, "MobileNo"));
            JsonObject out = pick(u, "MobileNo", "FirstName", "LastName");
            out.add("OTPId", otp.get("OTPId"));
            out.add("ExpiredOn", otp.get("ExpiredOn"));
            r.json(out);
        });
        s.route("POST", "api/AppUsers/UpdateDeviceId", Auth.NONE, r -> {
            JsonObject b = r.json();
            JsonObject u = s.find("AppUsers", "MobileNo", strOr(b, "MobileNo").trim());
            if (u == null) throw fail(400, "The mobile no is not registered.");
            String deviceId = str(b, "MDeviceId") != null ? str(b, "MDeviceId") : str(b, "Password");
            if (deviceId == null || deviceId.isEmpty()) throw fail(422, "Device id is required");
            useOtp(s, str(u, "MobileNo"), str(b, "OTPNo"));
            u.addProperty("DeviceId", deviceId);
            r.json(new JsonObject());
        });
        // endregion

        // region ... signed-in user ..................................................................
        s.route("GET", "api/AppUsers/GetMyIdCardPDF", Auth.USER, r -> {
            int id = r.qInt("AppUserId");
            if (id != r.userId() && !bool(r.user, "IsAdmin")) throw fail(403, "Not your id card");
            JsonObject u = s.find("AppUsers", "AppUserId", id);
            if (u == null) throw fail(400, "Unknown user");
            JsonObject sub = s.activeSubscription(id);
            JsonObject place = place(s, u);
            List<String> lines = new ArrayList<>(List.of(str(s.firm, "FirmName"), str(s.firm, "Address"),
                    "Contact: " + str(s.firm, "ContactNos"), "",
                    "Name: " + fullName(u), "Id: " + id, "Mobile: " + str(u, "MobileNo"),
                    "Role: " + (bool(u, "IsAdmin") ? "Admin" : "Seizer"),
                    "Address: " + strOr(u, "Address") + ", " + strOr(u, "Village") + ", " + strOr(place, "Tehsil") + ", "
                            + strOr(place, "District") + ", " + strOr(place, "State") + " " + strOr(u, "Pincode"),
                    sub == null ? "Subscription: none active"
                            : "Valid from " + str(sub, "FromDate").substring(0, 10) + " to " + str(sub, "ToDate").substring(0, 10)));
            r.send(200, "application/pdf", Pdf.lines("Identity card", lines));
        });
        s.route("GET", "api/AppUsers/GetMyKYCs", Auth.USER, r -> r.json(s.where("KYCs", "AppUserId", r.userId())));
        s.route("POST", "api/AppUsers/AddKYCPhoto", Auth.USER, r -> {
            String title = r.partText("Title");
            String file = s.save(r.partFile("File"), "DbContents/AppUsers/" + r.userId() + "/KYCs");
            JsonObject k = new JsonObject();
            k.addProperty("AppUserKycId", newId());
            k.addProperty("AppUserId", r.userId());
            k.addProperty("Title", title);
            k.addProperty("FileName", file);
            k.addProperty("CreatedOn", now());
            s.t("KYCs").add(k);
            r.json(k);
        });
        s.route("POST", "api/AppUsers/UpdatePhoto", Auth.USER, r -> {
            if (!bool(r.user, "CanProfileChange")) throw fail(422, "Profile picture can not be changed.");
            String file = s.save(r.partFile("ProfilePhoto"), "DbContents/AppUsers/" + r.userId() + "/Profiles");
            r.user.addProperty("ProfileImage", file);
            r.text(file);
        });
        s.route("GET", "api/AppUsers/UpdateLiveLocations", Auth.USER, r -> {
            JsonObject q = new JsonObject();
            q.addProperty("Latitude", r.q("Latitude"));
            q.addProperty("Longitude", r.q("Longitude"));
            r.user.addProperty("LiveLatitude", dbl(q, "Latitude"));
            r.user.addProperty("LiveLongitude", dbl(q, "Longitude"));
            r.user.addProperty("LiveLocationOn", now());
            r.json(new JsonObject());
        });
        // endregion

        // region ... users (admin) ...................................................................
        s.route("GET", "api/AppUsers/GetAppUsers", Auth.ADMIN, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject u : s.t("AppUsers")) out.add(appUserListItem(u));
            r.json(out);
        });
        s.route("POST", "api/AppUsers/UpdateIsActive", Auth.ADMIN, r -> setFlag(s, r, "IsActive"));
        s.route("POST", "api/AppUsers/UpdateIsAdmin", Auth.ADMIN, r -> setFlag(s, r, "IsAdmin"));
        s.route("GET", "api/AppUsers/Delete", Auth.ADMIN, r -> {
            int id = r.qInt("AppUserId");
            JsonObject u = s.find("AppUsers", "AppUserId", id);
            if (u == null) throw fail(400, "Unknown user");
            s.t("AppUsers").remove(u);
            for (String t : new String[]{"Subscriptions", "AccountTransactions", "KYCs", "QRCodes", "VehicleDetailsViews", "TempRecords"}) {
                s.t(t).removeIf(o -> num(o, "AppUserId") == id);
            }
            for (JsonObject c : s.where("Confirmations", "AppUserId", id)) {
                s.t("VehiclePhotos").removeIf(p -> num(p, "ConfirmationId") == num(c, "ConfirmationId"));
                s.t("DocumentPhotos").removeIf(p -> num(p, "ConfirmationId") == num(c, "ConfirmationId"));
                s.t("Confirmations").remove(c);
            }
            s.tokens.values().removeIf(v -> v == id);
            r.text("OK");
        });
        s.route("GET", "api/AppUsers/GetOTPs", Auth.ADMIN, r -> {
            List<JsonObject> all = new ArrayList<>(s.t("OTPs"));
            all.sort((a, b) -> num(b, "OTPId") - num(a, "OTPId"));
            r.json(all);
        });
        // endregion

        // region ... locations (no token) ............................................................
        s.route("GET", "api/Locations/GetStates", Auth.NONE, r -> r.json(s.t("States")));
        s.route("GET", "api/Locations/GetDistricts", Auth.NONE, r -> r.json(s.where("Districts", "StateId", r.qInt("StateId"))));
        s.route("GET", "api/Locations/GetTehsils", Auth.NONE, r -> r.json(s.where("Tehsils", "DistrictId", r.qInt("DistrictId"))));
        // endregion

        // region ... subscriptions and account .......................................................
        s.route("GET", "api/Subscriptions/GetSubscriptionsByAppUserId", Auth.ADMIN, r ->
                r.json(subscriptions(s, s.where("Subscriptions", "AppUserId", r.qInt("AppUserId")))));
        s.route("POST", "api/Subscriptions/CreateSubscription", Auth.ADMIN, r -> {
            JsonObject b = r.json();
            int userId = num(b, "AppUserId");
            if (s.find("AppUsers", "AppUserId", userId) == null) throw fail(400, "Unknown user");
            LocalDate from = date(strOr(b, "FromDate"), "FromDate");
            LocalDate to = from.plusDays(30);
            double price = dbl(b, "Price");
            if (price < 0) throw fail(400, "Invalid Price");
            for (JsonObject old : s.where("Subscriptions", "AppUserId", userId)) {
                if (!date(str(old, "FromDate"), "FromDate").isAfter(to) && !date(str(old, "ToDate"), "ToDate").isBefore(from)) {
                    throw fail(422, "There is an active subscription found.");
                }
            }
            if (s.activeSubscription(userId) != null) throw fail(422, "There is an active subscription found.");
            JsonObject sub = new JsonObject();
            sub.addProperty("SubscriptionId", s.nextId("Subscriptions", "SubscriptionId"));
            sub.addProperty("AppUserId", userId);
            sub.addProperty("FromDate", from + "T00:00:00");
            sub.addProperty("ToDate", to + "T00:00:00");
            sub.addProperty("Price", price);
            sub.addProperty("DebitFromAccount", bool(b, "DebitFromAccount"));
            sub.addProperty("CreatedOn", now());
            s.t("Subscriptions").add(sub);
            if (bool(b, "DebitFromAccount")) {
                JsonObject tr = new JsonObject();
                tr.addProperty("AppUserId", userId);
                tr.addProperty("CreatedOn", now());
                tr.addProperty("Description", "Subscription " + from + " to " + to);
                tr.addProperty("Amount", -price);
                s.t("AccountTransactions").add(tr);
            }
            r.json(subscriptions(s, List.of(sub)).get(0));
        });
        s.route("GET", "api/Subscriptions/GetSubscriptionsByDate", Auth.ADMIN, r -> {
            LocalDate from = date(r.qRequired("FromDate"), "FromDate");
            LocalDate to = date(r.qRequired("ToDate"), "ToDate");
            List<JsonObject> in = new ArrayList<>();
            for (JsonObject sub : s.t("Subscriptions")) {
                LocalDate d = date(str(sub, "FromDate"), "FromDate");
                if (!d.isBefore(from) && !d.isAfter(to)) in.add(sub);
            }
            r.json(subscriptions(s, in));
        });
        s.route("GET", "api/AccountTransactions/GetMyTransactions", Auth.USER, r -> {
            List<JsonObject> mine = s.where("AccountTransactions", "AppUserId", r.userId());
            mine.sort((a, b) -> str(a, "CreatedOn").compareTo(str(b, "CreatedOn")));
            JsonArray out = new JsonArray();
            double balance = 0;
            for (JsonObject tr : mine) {
                balance += dbl(tr, "Amount");
                JsonObject o = pick(tr, "CreatedOn", "Description", "Amount");
                o.addProperty("Balance", balance);
                out.add(o);
            }
            r.json(out);
        });
        // endregion

        // region ... payment methods and QR codes ....................................................
        s.route("GET", "api/PaymentMethods/GetPaymentMethods", Auth.USER, r -> r.json(s.t("PaymentMethods")));
        s.route("GET", "api/PaymentMethods/GetQRCodePhotosList", Auth.USER, r -> r.json(s.t("QRCodes")));
        s.route("POST", "api/UserQRCodePhoto/AddUserQRCodePhotos", Auth.USER, r -> {
            JsonObject q = new JsonObject();
            q.addProperty("UserQRCodeId", newId());
            q.addProperty("AppUserId", r.userId());
            for (String k : new String[]{"Title", "IFSCCode", "Accno", "MobileNo", "UPIIDs"}) q.addProperty(k, r.partText(k));
            q.addProperty("QRFileName", s.save(r.partFile("File"), "DbContents/AppUsers/" + r.userId() + "/QRCodes"));
            q.addProperty("CreatedOn", now());
            s.t("QRCodes").add(q);
            r.json(q);
        });
        // endregion

        // region ... blacklist and portal feedback ...................................................
        s.route("GET", "api/BlackList/GetBlackList", Auth.ADMIN, r -> r.json(s.t("BlackList")));
        s.route("GET", "api/PortalFeedback/GetSeizerFeedbackByMobileOrAdhar", Auth.ADMIN, r -> {
            String v = r.qRequired("MobileOrAadharNo");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : s.t("Feedbacks")) {
                if (v.equals(strOr(f, "MobileNo").trim()) || v.equals(strOr(f, "AdharCardNo").trim())) out.add(f);
            }
            r.json(out);
        });
        s.route("GET", "api/PortalFeedback/GetFeedbacksByFirm", Auth.ADMIN, r -> r.json(s.where("Feedbacks", "FirmId", r.qInt("FirmId"))));
        s.route("GET", "api/PortalFeedback/DeleteFeedback", Auth.ADMIN, r -> {
            JsonObject f = s.find("Feedbacks", "FeedbackId", r.qInt("FeedbackId"));
            if (f == null || num(f, "FirmId") != num(s.firm, "FeedbackPortalFirmId")) throw fail(400, "Unknown feedback");
            s.t("Feedbacks").remove(f);
            r.text("OK");
        });
        s.route("POST", "api/PortalFeedback/CreateFeedback", Auth.ADMIN, r -> {
            JsonObject b = r.json();
            if (num(b, "FirmId") == 0 || num(b, "FirmId") != num(s.firm, "FeedbackPortalFirmId")) throw fail(400, "Unknown FirmId");
            if (strOr(b, "AdharCardNo").trim().isEmpty()) throw fail(400, "AdharCardNo is required");
            JsonObject f = pick(b, "FirmId", "FullName", "AdharCardNo", "MobileNo", "Title", "Description");
            f.addProperty("FeedbackId", s.nextId("Feedbacks", "FeedbackId"));
            f.addProperty("FirmName", str(s.firm, "FirmName"));
            f.addProperty("CreatedOn", now());
            s.t("Feedbacks").add(f);
            r.json(f);
        });
        // endregion
    }

    // region ... helpers ..............................................................................
    static JsonObject firmPublic(StubServer s) {
        return pick(s.firm, "FirmName", "Address", "ContactNos", "FeedbackPortalFirmId", "BillingTypeId", "BillingAmount");
    }

    private static String mobile(String m) {
        if (m == null || !m.trim().matches("[0-9]{10}")) throw fail(400, "Enter a 10-digit mobile no");
        return m.trim();
    }

    /** Makes a 5-digit OTP for the mobile, prints it as the text message would be sent, and keeps it. */
    private static JsonObject sendOtp(StubServer s, String mobile) {
        JsonObject o = new JsonObject();
        o.addProperty("OTPId", s.nextId("OTPs", "OTPId"));
        o.addProperty("MobileNo", mobile);
        o.addProperty("OTPNo", String.format("%05d", RANDOM.nextInt(100000)));
        o.addProperty("ExpiredOn", LocalDateTime.now().plusMinutes(OTP_MINUTES).withNano(0).format(TS));
        o.addProperty("CreatedOn", now());
        o.addProperty("IsUsed", false);
        s.t("OTPs").add(o);
        System.out.println("SMS to " + mobile + ": " + str(o, "OTPNo") + " is your OTP. It expires at " + str(o, "ExpiredOn") + ".");
        return o;
    }

    /** Accepts only the latest unused, unexpired OTP of the mobile, and marks it used; else 400. */
    private static void useOtp(StubServer s, String mobile, String otpNo) {
        JsonObject latest = null;
        for (JsonObject o : s.where("OTPs", "MobileNo", mobile)) {
            if (latest == null || num(o, "OTPId") > num(latest, "OTPId")) latest = o;
        }
        if (latest == null || bool(latest, "IsUsed") || otpNo == null || !otpNo.trim().equals(str(latest, "OTPNo"))
                || LocalDateTime.parse(str(latest, "ExpiredOn"), TS).isBefore(LocalDateTime.now())) {
            throw fail(400, "Invalid or expired OTP");
        }
        latest.addProperty("IsUsed", true);
    }

    /** State, District and Tehsil names of the user's tehsil. */
    private static JsonObject place(StubServer s, JsonObject u) {
        JsonObject out = new JsonObject();
        JsonObject t = s.find("Tehsils", "TehsilId", num(u, "TehsilId"));
        JsonObject d = t == null ? null : s.find("Districts", "DistrictId", num(t, "DistrictId"));
        JsonObject st = d == null ? null : s.find("States", "StateId", num(d, "StateId"));
        out.addProperty("Tehsil", strOr(t, "TehsilName"));
        out.addProperty("District", strOr(d, "DistrictName"));
        out.addProperty("State", strOr(st, "StateName"));
        return out;
    }

    private static JsonObject signedAppUser(StubServer s, JsonObject u, String token) {
        JsonObject o = appUserListItem(u);
        for (String k : new String[]{"Village", "Pincode"}) o.addProperty(k, strOr(u, k));
        for (String k : new String[]{"StrictGPS", "SearchSelectedFinances"}) o.addProperty(k, bool(u, k));
        JsonObject place = place(s, u);
        for (String k : place.keySet()) o.add(k, place.get(k));
        o.addProperty("Token", token);
        JsonObject sub = s.activeSubscription(num(u, "AppUserId"));
        if (sub != null) o.add("ActiveSubscription", sub.deepCopy());
        return o;
    }

    private static JsonObject appUserListItem(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("AppUserId", num(u, "AppUserId"));
        for (String k : new String[]{"FirstName", "MiddleName", "LastName", "MobileNo", "Address", "ProfileImage"}) o.addProperty(k, strOr(u, k));
        for (String k : new String[]{"IsActive", "IsAdmin", "CanProfileChange"}) o.addProperty(k, bool(u, k));
        return o;
    }

    private static void setFlag(StubServer s, StubServer.Req r, String flag) throws java.io.IOException {
        JsonObject b = r.json();
        JsonObject u = s.find("AppUsers", "AppUserId", num(b, "AppUserId"));
        if (u == null) throw fail(404, "Unknown user");
        if (!b.has(flag)) throw fail(400, "Missing " + flag);
        u.addProperty(flag, bool(b, flag));
        r.text("OK");
    }

    /** Subscriptions with the user's name and mobile, for the lists. */
    private static List<JsonObject> subscriptions(StubServer s, List<JsonObject> subs) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sub : subs) {
            JsonObject o = sub.deepCopy();
            JsonObject u = s.find("AppUsers", "AppUserId", num(sub, "AppUserId"));
            o.addProperty("FullName", u == null ? "" : fullName(u));
            o.addProperty("MobileNo", strOr(u, "MobileNo"));
            out.add(o);
        }
        return out;
    }
    // endregion
}

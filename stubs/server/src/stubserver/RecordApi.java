// Stand-in for the app's REST server: records (search, details, sync), details views, finances, branches, temp records, confirmations and their photos.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.*;

final class RecordApi {
    /** The text fields of a record, answered as "" when the data has none. */
    static final String[] RECORD_TEXT = {"VehicleNo", "ChasisNo", "Model", "EngineNo", "CustomerName", "CustomerAddress",
            "CustomerContactNos", "AgreementNo", "Bucket", "GV", "OD", "Region", "Area", "BranchNameImptd",
            "Level1", "Level1ContactNos", "Level2", "Level2ContactNos", "Level3", "Level3ContactNos", "Level4", "Level4ContactNos",
            "Sec9Available", "Sec17Available", "TBRFlag", "Seasoning", "SenderMailId1", "SenderMailId2", "ExecutiveName",
            "POS", "TOSS", "Remark"};
    private static final Pattern FOUR_DIGITS = Pattern.compile("\\d{4}");

    private RecordApi() { }

    static void register(StubServer s) {
        // region ... search and details ..............................................................
        s.route("GET", "api/Records/GetRecordsByTerm", Auth.USER, r -> {
            boolean vrn = isVrn(r);
            String term = r.qRequired("Term");
            JsonArray out = new JsonArray();
            for (JsonObject rec : s.t("Records")) {
                if (!matches(rec, term, vrn)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("RecordId", str(rec, "RecordId"));
                o.addProperty("Term", strOr(rec, vrn ? "VehicleNo" : "ChasisNo"));
                o.addProperty("Model", strOr(rec, "Model"));
                out.add(o);
            }
            r.json(out);
        });
        s.route("GET", "api/Records/GetRecordDetailsByTerm", Auth.USER, r -> {
            JsonObject rec = s.find("Records", "RecordId", r.qRequired("Term"));
            if (rec == null) throw fail(400, "Unknown record");
            r.json(details(s, rec));
        });
        s.route("GET", "api/Records/GetFinancesByTerm", Auth.USER, r -> {
            boolean vrn = isVrn(r);
            String term = r.qRequired("Term");
            JsonArray out = new JsonArray();
            for (JsonObject rec : s.t("Records")) {
                String v = strOr(rec, vrn ? "VehicleNo" : "ChasisNo");
                if (!term.equalsIgnoreCase(v) && !(vrn && term.equalsIgnoreCase(searchable(v)))) continue;
                JsonObject d = details(s, rec);
                JsonObject o = pick(d, "RecordId", "VehicleNo", "ChasisNo", "Model", "FinanceName", "BranchName");
                o.addProperty("Term", v);
                out.add(o);
            }
            r.json(out);
        });
        s.route("GET", "api/Sync/GetRecords", Auth.USER, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject rec : s.t("Records")) out.add(details(s, rec));
            r.json(out);
        });
        s.route("GET", "api/Sync/GetIsNewDataAvailable", Auth.USER, r -> {
            LocalDateTime last = parseTime(r.q("LastSyncOn"));
            boolean changed = last == null;
            for (JsonObject rec : s.t("Records")) {
                String when = str(rec, "UpdatedOn") != null ? str(rec, "UpdatedOn") : str(rec, "CreatedOn");
                LocalDateTime t = parseTime(when);
                if (t == null || !t.isBefore(last == null ? LocalDateTime.MIN : last)) changed = true;
            }
            JsonObject o = new JsonObject();
            o.addProperty("IsNewDataAvailable", changed);
            for (String k : new String[]{"IsActive", "IsAdmin", "StrictGPS", "SearchSelectedFinances"}) o.addProperty(k, bool(r.user, k));
            o.addProperty("MDeviceId", strOr(r.user, "DeviceId"));
            o.add("Firm", AccountApi.firmPublic(s));
            r.json(o);
        });
        // endregion

        // region ... details views ...................................................................
        s.route("POST", "api/VehicleDetailsViews/CreateVehicleDetailsView", Auth.USER, r -> {
            JsonObject b = r.json();
            String id = str(b, "VehicleDetailsViewId");
            if (id == null || id.trim().isEmpty()) throw fail(400, "VehicleDetailsViewId is required");
            if (s.find("VehicleDetailsViews", "VehicleDetailsViewId", id) == null) {
                JsonObject v = pick(b, "VehicleDetailsViewId", "VehicleNo", "ChasisNo", "Model", "ViewedOn");
                v.addProperty("Latitude", dbl(b, "Latitude"));
                v.addProperty("Longitude", dbl(b, "Longitude"));
                v.addProperty("AppUserId", r.userId());
                v.addProperty("CreatedOn", now());
                s.t("VehicleDetailsViews").add(v);
            }
            r.json(new JsonObject());
        });
        s.route("GET", "api/VehicleDetailsViews/GetVehicleDetailViews", Auth.ADMIN, r -> r.json(views(s, r)));
        s.route("GET", "api/VehicleDetailsViews/GetVehicleDetailViewsReport", Auth.ADMIN, r -> {
            List<String> lines = new ArrayList<>();
            lines.add(str(s.firm, "FirmName") + " - views from " + r.q("FromDate") + " to " + r.q("ToDate"));
            lines.add("");
            List<JsonObject> views = views(s, r);
            for (JsonObject v : views) {
                lines.add(strOr(v, "ViewedOn") + "  " + strOr(v, "FullName") + " (" + strOr(v, "MobileNo") + ")");
                lines.add("    " + strOr(v, "VehicleNo") + "  " + strOr(v, "ChasisNo") + "  " + strOr(v, "Model")
                        + "  at " + dbl(v, "Latitude") + "," + dbl(v, "Longitude"));
            }
            lines.add("");
            lines.add("Total views: " + views.size());
            r.send(200, "application/pdf", Pdf.lines("Vehicle details views report", lines));
        });
        // endregion

        // region ... finances and branches ...........................................................
        s.route("GET", "api/Finances/GetFinances", Auth.ADMIN, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject f : s.t("Finances")) out.add(finance(s, f));
            r.json(out);
        });
        s.route("POST", "api/Finances/CreateFinance", Auth.ADMIN, r -> {
            String name = strOr(r.json(), "FinanceName").trim();
            if (name.isEmpty()) throw fail(400, "FinanceName is required");
            JsonObject f = new JsonObject();
            f.addProperty("FinanceId", s.nextId("Finances", "FinanceId"));
            f.addProperty("FinanceName", name);
            f.addProperty("CreatedOn", now());
            f.addProperty("ModifiedOn", now());
            s.t("Finances").add(f);
            r.json(finance(s, f));
        });
        s.route("GET", "api/Branches/GetBranches", Auth.ADMIN, r -> {
            int financeId;
            try {
                financeId = Integer.parseInt(r.pathArg);
            } catch (NumberFormatException e) {
                throw fail(400, "Invalid FinanceId");
            }
            JsonArray out = new JsonArray();
            for (JsonObject b : s.t("Branches")) {
                if (financeId == 0 || num(b, "FinanceId") == financeId) out.add(branch(s, b));
            }
            r.json(out);
        });
        s.route("POST", "api/Branches/CreateBranch", Auth.ADMIN, r -> {
            JsonObject in = r.json();
            String name = strOr(in, "BranchName").trim();
            if (name.isEmpty()) throw fail(400, "BranchName is required");
            if (s.find("Finances", "FinanceId", num(in, "FinanceId")) == null) throw fail(400, "Unknown finance");
            JsonObject b = new JsonObject();
            b.addProperty("BranchId", s.nextId("Branches", "BranchId"));
            b.addProperty("FinanceId", num(in, "FinanceId"));
            b.addProperty("BranchName", name);
            for (String k : new String[]{"FirstContactDetails", "SecondContactDetails", "ThirdContactDetails", "Address"}) {
                b.addProperty(k, strOr(in, k));
            }
            b.addProperty("CreatedOn", now());
            b.addProperty("ModifiedOn", now());
            s.t("Branches").add(b);
            r.json(branch(s, b));
        });
        // endregion

        // region ... temp records ....................................................................
        s.route("POST", "api/TempRecords/CreateTempRecord", Auth.ADMIN, r -> {
            JsonObject in = r.json();
            if (strOr(in, "VehicleNo").trim().isEmpty() && strOr(in, "ChasisNo").trim().isEmpty()) {
                throw fail(400, "VehicleNo or ChasisNo is required");
            }
            JsonObject t = new JsonObject();
            t.addProperty("TempRecordId", newId());
            t.addProperty("AppUserId", r.userId());
            for (String k : new String[]{"VehicleNo", "ChasisNo", "Model", "BranchNameImptd", "CustomerName"}) t.addProperty(k, strOr(in, k).trim());
            t.addProperty("CreatedOn", now());
            s.t("TempRecords").add(t);
            r.json(t);
        });
        s.route("GET", "api/TempRecords/GetTempRecords", Auth.ADMIN, r -> r.json(s.where("TempRecords", "AppUserId", r.userId())));
        s.route("POST", "api/TempRecords/ClearTempRecords", Auth.ADMIN, r -> {
            s.t("TempRecords").removeIf(t -> num(t, "AppUserId") == r.userId());
            r.json(new JsonObject());
        });
        s.route("POST", "api/TempRecords/MoveTempRecords", Auth.ADMIN, r -> {
            int branchId = r.qInt("BranchId");
            if (s.find("Branches", "BranchId", branchId) == null) throw fail(400, "Unknown branch");
            for (JsonObject t : s.where("TempRecords", "AppUserId", r.userId())) {
                JsonObject rec = pick(t, "VehicleNo", "ChasisNo", "Model", "BranchNameImptd", "CustomerName");
                rec.addProperty("RecordId", newId());
                rec.addProperty("BranchId", branchId);
                rec.addProperty("IsReleased", false);
                rec.addProperty("CreatedOn", now());
                rec.addProperty("UpdatedOn", now());
                s.t("Records").add(rec);
                s.t("TempRecords").remove(t);
            }
            r.json(new JsonObject());
        });
        // endregion

        // region ... confirmations and photos ........................................................
        s.route("GET", "api/Confirmations/GetMyConfirmations", Auth.USER, r -> r.json(s.where("Confirmations", "AppUserId", r.userId())));
        for (String kind : new String[]{"VehiclePhoto", "DocumentPhoto"}) {
            String table = kind + "s";
            s.route("GET", "api/" + table + "/Get" + table, Auth.USER, r ->
                    r.json(s.where(table, "ConfirmationId", confirmation(s, r, r.qInt("ConfirmationId")))));
            s.route("POST", "api/" + table + "/AddPhoto", Auth.USER, r -> {
                int cid = confirmation(s, r, num(pickText(r, "ConfirmationId"), "ConfirmationId"));
                String title = r.partText("Title");
                JsonObject p = new JsonObject();
                p.addProperty(kind + "Id", newId());
                p.addProperty("ConfirmationId", cid);
                p.addProperty("Title", title);
                p.addProperty("FileName", s.save(r.partFile("PhotoFile"), "DbContents/Confirmations/" + cid + "/" + table));
                p.addProperty("CreatedOn", now());
                s.t(table).add(p);
                JsonObject c = s.find("Confirmations", "ConfirmationId", cid);
                c.addProperty("ModifiedOn", now());
                r.json(p);
            });
        }
        // endregion
    }

    // region ... helpers ..............................................................................
    private static boolean isVrn(StubServer.Req r) {
        String t = r.qRequired("TermType").toLowerCase();
        if (!t.equals("vrn") && !t.equals("vin")) throw fail(400, "TermType must be vrn or vin");
        return t.equals("vrn");
    }

    /** vrn: the first 4-digit group of VehicleNo equals the term; vin: ChasisNo ends with the term, ignoring case. */
    static boolean matches(JsonObject rec, String term, boolean vrn) {
        if (vrn) {
            Matcher m = FOUR_DIGITS.matcher(strOr(rec, "VehicleNo"));
            return m.find() && m.group().equals(term.trim());
        }
        return strOr(rec, "ChasisNo").toLowerCase().endsWith(term.trim().toLowerCase());
    }

    /** The text after the first 4-digit group moved to the front with "/" (as the app forms it). */
    static String searchable(String vrn) {
        Matcher m = FOUR_DIGITS.matcher(vrn);
        if (!m.find() || m.end() >= vrn.length()) return vrn;
        return vrn.substring(m.end()) + "/" + vrn.substring(0, m.end());
    }

    /** The record with every RecordDetails field, joined with its branch and finance. */
    static JsonObject details(StubServer s, JsonObject rec) {
        JsonObject o = new JsonObject();
        o.addProperty("RecordId", str(rec, "RecordId"));
        for (String k : RECORD_TEXT) o.addProperty(k, strOr(rec, k));
        JsonObject b = s.find("Branches", "BranchId", num(rec, "BranchId"));
        JsonObject f = b == null ? null : s.find("Finances", "FinanceId", num(b, "FinanceId"));
        o.addProperty("BranchId", num(rec, "BranchId"));
        o.addProperty("BranchName", strOr(b, "BranchName"));
        for (String k : new String[]{"FirstContactDetails", "SecondContactDetails", "ThirdContactDetails"}) o.addProperty(k, strOr(b, k));
        o.addProperty("FinanceId", b == null ? 0 : num(b, "FinanceId"));
        o.addProperty("FinanceName", strOr(f, "FinanceName"));
        o.addProperty("IsReleased", bool(rec, "IsReleased"));
        o.addProperty("CreatedOn", strOr(rec, "CreatedOn"));
        o.addProperty("UpdatedOn", str(rec, "UpdatedOn") != null ? str(rec, "UpdatedOn") : strOr(rec, "CreatedOn"));
        return o;
    }

    /** LastSyncOn as the app sends it (yyyy-MM-ddTHH:mm, or with seconds); null when empty or unreadable. */
    private static LocalDateTime parseTime(String v) {
        if (v == null) return null;
        v = v.trim().replace(' ', 'T');
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"}) {
            try {
                return LocalDateTime.parse(v.length() > 19 ? v.substring(0, 19) : v, DateTimeFormatter.ofPattern(f));
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Views by AppUserId (0 = all users) with ViewedOn's date in [FromDate, ToDate], joined with the viewer. */
    private static List<JsonObject> views(StubServer s, StubServer.Req r) {
        int userId = r.qInt("AppUserId");
        LocalDate from = date(r.qRequired("FromDate"), "FromDate");
        LocalDate to = date(r.qRequired("ToDate"), "ToDate");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : s.t("VehicleDetailsViews")) {
            if (userId != 0 && num(v, "AppUserId") != userId) continue;
            LocalDate d = date(strOr(v, "ViewedOn").isEmpty() ? str(v, "CreatedOn") : str(v, "ViewedOn"), "ViewedOn");
            if (d.isBefore(from) || d.isAfter(to)) continue;
            JsonObject o = v.deepCopy();
            JsonObject u = s.find("AppUsers", "AppUserId", num(v, "AppUserId"));
            o.addProperty("FullName", u == null ? "" : fullName(u));
            o.addProperty("Address", strOr(u, "Address"));
            o.addProperty("MobileNo", strOr(u, "MobileNo"));
            out.add(o);
        }
        out.sort((a, b) -> strOr(b, "ViewedOn").compareTo(strOr(a, "ViewedOn")));
        return out;
    }

    private static JsonObject finance(StubServer s, JsonObject f) {
        JsonObject o = f.deepCopy();
        o.addProperty("NoOfBranches", s.where("Branches", "FinanceId", num(f, "FinanceId")).size());
        return o;
    }

    private static JsonObject branch(StubServer s, JsonObject b) {
        JsonObject o = b.deepCopy();
        o.addProperty("FinanceName", strOr(s.find("Finances", "FinanceId", num(b, "FinanceId")), "FinanceName"));
        o.addProperty("TotalRecords", s.where("Records", "BranchId", num(b, "BranchId")).size());
        return o;
    }

    /** The id of a confirmation the caller owns (admins: any); else 400. */
    private static int confirmation(StubServer s, StubServer.Req r, int id) {
        JsonObject c = s.find("Confirmations", "ConfirmationId", id);
        if (c == null || (num(c, "AppUserId") != r.userId() && !bool(r.user, "IsAdmin"))) throw fail(400, "Unknown confirmation");
        return id;
    }

    private static JsonObject pickText(StubServer.Req r, String name) throws java.io.IOException {
        JsonObject o = new JsonObject();
        o.addProperty(name, r.partText(name));
        return o;
    }
    // endregion
}

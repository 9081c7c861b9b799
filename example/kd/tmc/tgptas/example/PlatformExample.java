/*
 * Example start: plays the platform's part with the stand-ins in stubs/ (signs a user in, shows a
 * decision-analysis page, saves a board, fills the tda cache) and calls both plug-ins.
 */
package kd.tmc.tgptas.example;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tgptas.mservice.gpt.billcr.action.DocExtractAction;
import kd.tmc.tgptas.mservice.gpt.tda.TdaGptDecisAnlsPageDataGenAction;

public class PlatformExample {
    public static void main(String[] args) {
        // Expects exactly one argument, the path of a local document; any other count prints the
        // usage line and returns before either plug-in is called.
        if (args.length != 1) {
            System.out.println("usage: mvn -q compile exec:java -Dexec.args=\"<document file>\"");
            return;
        }
        // Signs in as user 100; the tda cache keys put below ("100cash", "100cashtitle") begin
        // with this same id.
        RequestContext.get().setCurrUserId(100L);

        // The absolute path lets the file be found whatever the working directory; it travels in
        // the path query parameter of a local URL.
        String fileUrl = "http://localhost/file?path=" + new File(args[0]).getAbsolutePath();
        System.out.println("complexDocExtract: " + new DocExtractAction()
                .invokeAction("complexDocExtract", Collections.singletonMap("fileUrl", fileUrl)));

        // Page field values: the three reference fields are unsaved records holding only a name,
        // querydate is a plain string, and amountunit "10000" is the value that AmountUnitEnum
        // names 万元.
        Map<String, Object> values = new HashMap<>();
        values.put("orgview", named("bos_org_viewscheme", "资金视图"));
        values.put("org", named("bos_org", "总部"));
        values.put("currency", named("bd_currency", "人民币"));
        values.put("querydate", "2026-12-16");
        values.put("amountunit", "10000");
        // Registers page id "tdapage" with a control tree in which tab "tabap" selects page
        // "cashpage", whose flex container holds iframe "cashframe"; the board saved below names
        // that same iframe key in its control field.
        SessionManager.getCurrent().addView("tdapage", new FormView(values,
                new Tab("tabap", "cashpage", new TabPage("cashpage", new Container("flex", new IFrame("cashframe"))))));

        // An enabled board record; getAllBizBroadSrc returns it because enable is true, and save
        // gives it a new id since none is set.
        DynamicObject board = TmcDataServiceHelper.newDynamicObject("tda_qingboard");
        board.set("control", "cashframe");
        board.set("src", "/board?configtag=cash");
        board.set("biztheme", "资金余额");
        board.set("enable", true);
        TmcDataServiceHelper.save(new DynamicObject[]{board});
        // One cached data row for the cash board goes under key "100cash" and its title under
        // "100cashtitle", both put before the page plug-in is called.
        Map<String, Object> row = new HashMap<>();
        row.put("bank", "工商银行");
        row.put("balance", 1200);
        AppCache.get("tda").put("100cash", Collections.singletonList(row));
        AppCache.get("tda").put("100cashtitle", "银行余额");

        // GET_DATA runs first with an empty param map, and the map it returns is passed unchanged
        // as the params of GET_ECHART.
        TdaGptDecisAnlsPageDataGenAction page = new TdaGptDecisAnlsPageDataGenAction();
        Map<String, String> data = page.invokeAction("tdapage", "GET_DATA", new HashMap<>());
        System.out.println("GET_DATA: " + data);
        System.out.println("GET_ECHART: " + page.invokeAction("tdapage", "GET_ECHART", data));
    }

    /**
     * Builds a record of that entity with only its name set; it is never saved, only placed among
     * the page values.
     */
    private static DynamicObject named(String entityName, String name) {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject(entityName);
        record.set("name", name);
        return record;
    }
}

// Stand-in for the XXL-JOB admin: it triggers one job handler of the executor by name, doing the admin's part
// (log id, params) and the executor JobThread's part (job log file, params split on ',') in one JVM.
package stubs;

import com.privevia.selfclse.timing.TimingApplication;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.log.XxlJobFileAppender;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import java.io.File;
import java.net.ServerSocket;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class XxlJobAdminStub {
    private static final AtomicInteger LOG_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000));

    /** The job's result and its XXL-JOB log. */
    public static class Run {
        public final ReturnT<String> result;
        public final String log;

        Run(ReturnT<String> result, String log) {
            this.result = result;
            this.log = log;
        }
    }

    /** Runs the handler registered under name with params split as xxl-job splits them (blank gives null). */
    public static Run trigger(String name, String params) throws Exception {
        IJobHandler handler = XxlJobExecutor.loadJobHandler(name);
        if (handler == null) {
            throw new IllegalArgumentException("no job handler registered as " + name);
        }
        String logFileName = XxlJobFileAppender.makeLogFileName(new Date(), LOG_ID.incrementAndGet());
        XxlJobFileAppender.contextHolder.set(logFileName);
        try {
            String[] split = params != null && params.trim().length() > 0 ? params.split(",") : null;
            ReturnT<String> result = handler.execute(split);
            File log = new File(XxlJobFileAppender.logPath, logFileName);
            return new Run(result, log.exists() ? XxlJobFileAppender.readLines(log) : "");
        } finally {
            XxlJobFileAppender.contextHolder.remove();
        }
    }

    /** args: handlerName [params]; exits 0 when the job returns code 200. */
    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConfigurableApplicationContext context = SpringApplication.run(TimingApplication.class,
                "--xxl.job.executor.port=" + port);
        int code;
        try {
            Run run = trigger(args[0], args.length > 1 ? args[1] : null);
            System.out.println("---- job log ----");
            System.out.println(run.log);
            System.out.println("---- result: " + (run.result == null ? null : run.result.getCode() + " " + run.result.getMsg()));
            code = run.result != null && run.result.getCode() == ReturnT.SUCCESS_CODE ? 0 : 1;
        } finally {
            context.close();
        }
        System.exit(code);
    }
}

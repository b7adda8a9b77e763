package com.jalrivan.network;

import android.util.Log;

import com.jalrivan.model.FinishDealBody;
import com.jalrivan.model.Message;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.network.event.ErrorEvent;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatDispatcher extends BaseDispatcher {

  String TAG = "ChatDispatcher";

  /**
   * Sends a text message. The server's returned Message is posted back on the bus as-is, not
   * wrapped in an event.
   */
  @Subscribe
  public void sendMessage(final ChatDispatcher.SendTextMessageEvent mEvent) {
      SendMessageBody msg = new SendMessageBody();
      msg.auth_token = authToken;
      msg.body = mEvent.msgText;
      msg.deal_id = mEvent.dealId;
      server.sendMessage(msg, new Callback<Message>() {
          @Override
          public void success(Message o, Response response) {
          // The reply is stamped here before posting, so subscribers always see is_proposal false
          // and status "sent", whatever the server sent back.
          o.is_proposal = false;
          o.status = "sent";
              bus.post(o);
          }

          @Override
          public void failure(RetrofitError retrofitError) {
              bus.post(new ErrorEvent(msg));
          }
      });

  }

    /**
     * A proposal carries no body text, only the deal id and is_proposal. On success only a bare
     * ProposalSentEvent is posted, not the returned Message.
     */
    @Subscribe
    public void sendProposal(final SendProposalEvent mEvent) {

        SendMessageBody msg = new SendMessageBody();
        msg.auth_token = authToken;
        msg.deal_id = mEvent.dealId;
        msg.is_proposal = true;
        server.sendMessage(msg, new Callback<Message>() {
            @Override
            public void success(Message o, Response response) {
                o.is_proposal = true;
                bus.post(new ProposalSentEvent());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                bus.post(new ErrorEvent(msg));
            }
        });

    }
    @Subscribe
    public void finish(final FinishDealEvent mEvent) {
      // The state goes to the server as its lowercase enum name: COMPLETED becomes "completed",
      // FAILED becomes "failed".
      FinishDealBody body = new FinishDealBody(this.authToken,mEvent.id,mEvent.state.name().toLowerCase());
      server.finishDeal(body, new Callback<Object>() {
          @Override
          public void success(Object o, Response response) {
          bus.post(new FinishDealResponse());
          Log.i(TAG, "finishDeal success: " + mEvent.state.name() );
          }

          @Override
          public void failure(RetrofitError retrofitError) {
              Log.i(TAG, "finishDeal failure");
              bus.post(new ErrorEvent(body));
          }
      });
    }
    public static class SendTextMessageEvent {
      public String msgText;
      public long dealId;

      public SendTextMessageEvent(String text,long dealId) {
          this.msgText = text;
          this.dealId=dealId;
      }
  }

    public static class SendProposalEvent {
        public long dealId;
        public SendProposalEvent(long dealId){
            this.dealId=dealId;
        }
    }
  public static class MessageSuccessEvent {

  }
    public static class ProposalSentEvent {

    }

    public enum DealState implements Serializable {
        COMPLETED,FAILED
    }
    /**
     * Fields are package-private, so only this package can read id and state after construction.
     */
    public static class FinishDealEvent {
        DealState state;
        long id;

        public FinishDealEvent(long id, DealState state) {
            this.id = id;
            this.state = state;
        }
    }
    public static class FinishDealResponse {

    }

}

package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.api.CommunityApi;
import android.graphics.Bitmap;
import imsdk.data.IMMyself;
import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.IMCommunity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Community jobs through CommunityApi against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	/** Takes any community or action callback; ok() waits for success, failure() for the failure text. */
	static final class Got implements IMMyself.OnActionListener, IMMyself.OnActionResultListener,
			IMCommunity.OnGetDynamicTopicsListener, IMCommunity.OnGetCommInfoListListener, IMCommunity.OnGetBatchCommInfoListListener,
			IMCommunity.OnGetUserInfoListListener, IMCommunity.OnGetBatchUserInfoListListener, IMCommunity.OnGetTopicInfoListener,
			IMCommunity.OnGetTopicInfoListListener, IMCommunity.onDownloadImageListener {
		volatile boolean done, end;
		volatile String error;
		volatile Object value;
		volatile List list;

		public void onSuccess() { done = true; }
		public void onSuccess(Object rst) { value = rst; done = true; }
		public void onSuccess(CMCommInfo topic) { value = topic; done = true; }
		public void onSuccess(String id, Bitmap bitmap) { value = bitmap; done = true; }
		public void onSuccess(List l) { list = l; done = true; }
		public void onSuccess(List l, boolean isEnd) { list = l; end = isEnd; done = true; }
		public void onProgress(double progress) { }
		public void onFailure(String e) { error = e; done = true; }
		public void onFailure(int code, String e) { error = code + " " + e; done = true; }

		Got ok() {
			StubEnv.await(() -> done, 20000);
			assertNull(error);
			return this;
		}

		String failure() {
			StubEnv.await(() -> done, 20000);
			return error;
		}

		CMCommInfo item(int i) { return (CMCommInfo) list.get(i); }
	}

	private static ArrayList<Bitmap> bitmaps(int n) {
		ArrayList<Bitmap> list = new ArrayList<>();
		for (int i = 0; i < n; i++) list.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		return list;
	}

	private static long publish(String title, String content, ArrayList<Bitmap> pictures) {
		Got g = new Got();
		CommunityApi.publishPost(title, content, pictures, g);
		return (Long) g.ok().value;
	}

	private static CMCommInfo topic(long id) {
		Got g = new Got();
		CommunityApi.queryTopicInfo(id, g);
		return (CMCommInfo) g.ok().value;
	}

	@Test
	public void publishAndEditPostWithPicturesAndLimits() {
		StubEnv.register("comm_post", "pw");
		long id = publish("first", "hello", bitmaps(1));
		Got edit = new Got();
		CommunityApi.editPost(id, "second", "hello again", bitmaps(2), edit);
		assertEquals(id, edit.ok().value);
		CMCommInfo t = topic(id);
		assertEquals("second", t.getTitle());
		assertEquals("hello again", t.getContent());
		assertEquals(2, t.getImages().size());
		assertEquals("comm_post", t.getCustomUserID());

		String[] failures = new String[4];
		Got g;
		CommunityApi.publishPost("x".repeat(101), "c", null, g = new Got());
		failures[0] = g.failure();
		CommunityApi.publishPost("t", "x".repeat(601), null, g = new Got());
		failures[1] = g.failure();
		CommunityApi.publishPost("t", "c", bitmaps(10), g = new Got());
		failures[2] = g.failure();
		CommunityApi.publishPost("t", "", null, g = new Got());
		failures[3] = g.failure();
		assertEquals(Arrays.asList("title length limit 100 words", "content length limit 600 words", "bitmaps size limit 9",
				"content is null"), Arrays.asList(failures));
	}

	@Test
	public void commentAndReply() {
		StubEnv.register("comm_reply", "pw");
		long topicId = publish("t", "topic", null);
		Got comment = new Got(), reply = new Got(), comments = new Got(), replies = new Got(), batch = new Got();
		CommunityApi.commentOnTopic(topicId, "nice", comment);
		long commentId = (Long) comment.ok().value;
		CommunityApi.replyToTopic(commentId, topicId, "thanks", reply);
		long replyId = (Long) reply.ok().value;

		CommunityApi.queryCommunityInfoList(0, 1, topicId, comments);
		assertEquals(1, comments.ok().list.size());
		assertEquals("nice", comments.item(0).getContent());
		assertEquals("comm_reply", comments.item(0).getCustomUserID());
		assertTrue(comments.end);
		CommunityApi.queryCommunityInfoList(0, 2, commentId, replies);
		assertEquals(replyId, replies.ok().item(0).getId());
		List<Long> me = Collections.singletonList(comments.item(0).getUid());
		Got vote = new Got(), written = new Got(), voted = new Got();
		CommunityApi.voteObject(2, 1, commentId, vote);
		vote.ok();
		CommunityApi.queryBatchUserComments(0, me, written);
		assertEquals(2, written.ok().list.size());
		CommunityApi.queryBatchUserVotedComments(0, me, voted);
		assertEquals(commentId, voted.ok().item(0).getId());
		CommunityApi.queryBatchCommunityInfo(0, 1, Collections.singletonList(topicId), batch);
		CMTopicCommInfo group = (CMTopicCommInfo) batch.ok().list.get(0);
		assertEquals(topicId, group.getTopicId());
		assertEquals(commentId, group.getComminfoList().get(0).getId());
		assertTrue(group.getEnd_time() > 0);

		Got noTopic = new Got();
		CommunityApi.replyToTopic(0, 0, "x", noTopic);
		assertEquals("topicId is null", noTopic.failure());
	}

	@Test
	public void voteStatusAndRating() {
		StubEnv.register("comm_vote", "pw");
		long id = publish("t", "rate me", null);
		Got vote = new Got(), status = new Got(), rating = new Got(), unknown = new Got();
		CommunityApi.voteObject(1, 1, id, vote);
		vote.ok();
		CommunityApi.setObjectStatus(3, id, status);
		status.ok();
		CommunityApi.setObjectRating(1, id, 4, rating);
		rating.ok();
		CMCommInfo t = topic(id);
		assertEquals(1, t.getVotes());
		assertEquals(3, t.getStatus());
		assertEquals(4.0, t.getRating(), 0);
		CommunityApi.voteObject(1, 1, 987654321L, unknown);
		assertNotNull(unknown.failure());
	}

	@Test
	public void queriesComeBackPagedWithEndFlag() {
		StubEnv.register("comm_query", "pw");
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i <= 10; i++) ids.add(publish("p" + i, "post " + i, null));

		Got first = new Got(), second = new Got(), ascending = new Got(), latest = new Got(), all = new Got();
		CommunityApi.queryTopicsByUser(0, "comm_query", first);
		assertEquals(10, first.ok().list.size());
		assertFalse(first.end);
		assertEquals("p10", first.item(0).getTitle());
		CommunityApi.queryTopicsByUser(10, "comm_query", second);
		assertEquals(1, second.ok().list.size());
		assertTrue(second.end);
		assertEquals("post 0", second.item(0).getContent());
		CommunityApi.queryTopicsByUserWithFilter(false, 0, "comm_query", ascending);
		assertEquals("p0", ascending.ok().item(0).getTitle());
		CommunityApi.queryLatestTopics(0, latest);
		assertEquals("p10", latest.ok().item(0).getTitle());
		CommunityApi.queryAllTopicsWithFilter(true, 0, all);
		assertEquals(10, all.ok().list.size());

		Got none = new Got(), vote = new Got(), followed = new Got();
		CommunityApi.queryFollowedTopics(0, none);
		assertEquals(0, none.ok().list.size());
		CommunityApi.voteObject(1, 1, ids.get(3), vote);
		vote.ok();
		CommunityApi.queryFollowedTopics(0, followed);
		assertEquals("p3", followed.ok().item(0).getTitle());

		long uid = first.item(0).getUid();
		Got user = new Got(), users = new Got(), voted = new Got(), topics = new Got();
		CommunityApi.queryUserInfoList(10, 1, uid, user);
		assertEquals(1, user.ok().list.size());
		assertTrue(user.end);
		CommunityApi.queryBatchUserInfo(0, 1, Collections.singletonList(uid), users);
		assertEquals(10, users.ok().list.size());
		CommunityApi.queryUserVotedInfoList(0, 1, uid, voted);
		assertEquals(ids.get(3).longValue(), voted.ok().item(0).getId());
		CommunityApi.queryTopicInfoList(ids.subList(0, 2), topics);
		assertEquals("p1", topics.ok().item(1).getTitle());
	}

	@Test
	public void downloadImageOfPost() {
		StubEnv.register("comm_image", "pw");
		String fileId = topic(publish("pic", "with picture", bitmaps(1))).getImages().get(0);
		Got g = new Got();
		CommunityApi.downloadImage(fileId, 0, 0, g);
		assertNotNull(g.ok().value);
	}
}
